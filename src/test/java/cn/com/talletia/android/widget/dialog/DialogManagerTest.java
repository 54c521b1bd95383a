/*
 * Robolectric tests of DialogManager's info, confirm, toast, date picker and non-modal dialogs.
 * Each dialog is built through the library. texts() reads the labels its view tree shows,
 * depth-first, and click() presses a button found by its label. This checks texts, callbacks and
 * dismissal.
 */
package cn.com.talletia.android.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.android.widget.dialog.date.CustomDatePickerDialog;

/** Dialogs and toasts (L12), with the layouts the library looks up by name. */
@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Depth-first with the parent before its children, so labels come in layout order; empty
	 * TextViews are skipped so blank labels do not shift the expected lists.
	 */
	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void click(Dialog dialog, String text) {
		List<View> views = new ArrayList<View>();
		// findViewsWithText matches labels that contain the text, ignoring case. The first match
		// is taken as the Button, and a label that is not found throws IndexOutOfBoundsException.
		dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, text, View.FIND_VIEWS_WITH_TEXT);
		((Button) views.get(0)).performClick();
	}

	@Test
	public void infoAndConfirmDialogsShowTheirTextsAndCallBack() {
		DialogManager.showInfoDialog(activity, "E42", "The file is too big");
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog shows the message with the error code on a line after it.
		assertEquals(Arrays.asList("提示", "The file is too big\n(错误码：E42)", "确定"), texts(info.getWindow().getDecorView()));
		click(info, "确定");
		assertFalse(info.isShowing());

		final List<String> chosen = new ArrayList<String>();
		DialogManager.showConfirmCancelDialog(activity, "Delete the download?", new DialogManager.CommonOnClickListener() {
			@Override
			protected void onConfirm(View view) {
				chosen.add("confirm");
			}

			@Override
			protected void onCancel(View view) {
				chosen.add("cancel");
			}
		});
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("提示", "Delete the download?", "取消", "确定"), texts(confirm.getWindow().getDecorView()));
		// Pressing cancel must call only onCancel, then close the dialog.
		click(confirm, "取消");
		assertEquals(Arrays.asList("cancel"), chosen);
		assertFalse(confirm.isShowing());
	}

	@Test
	public void customToastDatePickerAndNonModalDialog() {
		DialogManager.showCustomToast(activity, "Saved", Toast.LENGTH_SHORT);
		assertEquals(Arrays.asList("Saved"), texts(ShadowToast.getLatestToast().getView()));

		final List<String> dates = new ArrayList<String>();
		CustomDatePickerDialog picker = DialogManager.createCustomDatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The month comes zero-based, hence the +1.
				dates.add(year + "/" + (month + 1) + "/" + day);
			}
		}, 2024, 1, 29);
		picker.show();
		assertEquals("2024-02-29", Shadows.shadowOf(picker).getTitle().toString());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so any work the click posted has run before the date list is
		// checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("2024/2/29"), dates);

		CustomNonModalDialog hint = DialogManager.createCustomNonModalDialog(activity);
		hint.initInfoDialogView("Tip", null, "Swipe to see more", "OK", null);
		hint.show();
		assertEquals(Arrays.asList("Tip", "Swipe to see more", "OK"), texts(hint.getContentView()));
		// A touch outside the non-modal dialog closes it.
		hint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(hint.isShowing());
	}
}
