/*
 * Shows a service-and-support screen with the support phone number as a text label. Its button
 * passes the same number to CMGlobal.MakeCall.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

public class CMServiceAndSupportFragment extends BaseFragment{
    public static CMServiceAndSupportFragment newInstance() {
        CMServiceAndSupportFragment f = new CMServiceAndSupportFragment();
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_servicesuport, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.servicesupport);
        setLeftBack();
        setRightNaviNone();
        // Declared final so the click listener below can use the same number that the label shows.
        final String serviceDetail = getString(R.string.service_phone_detail);
        Button button = (Button)getView().findViewById(R.id.phone);
        TextView serviceView = (TextView)getView().findViewById(R.id.text_phone);
        // The label joins the title string and the number directly, so any separator has to come
        // from the title resource.
        serviceView.setText(getString(R.string.service_phone_title) + serviceDetail);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CMGlobal.getInstance().MakeCall(getActivity(),serviceDetail);
            }
        });
    }
}
