/*
 * Declares the observer that the player code calls with state changes, buffering and position,
 * errors, playlist completion and decoded frames.
 */
package com.soldenor.mlplayer;

/**
 * Interfaces through which the player core reports to the screens.
 */
public class IMDataInter {

	/**
	 * Events of CMPlayerUtility (its native callback): state changes, buffering and play
	 * position, errors, the end of the playlist and decoded video frames.
	 */
	public interface IMPlayerUtilityObserver {
		void StateChange(int nNew, int nOld);

		void ProgressChange(int nBufPer, int nPlayPos);

		void OnError(int nErrorCode);

		void OnAllCompleted();

		void VideoDraw(int[] pData, int nWidth, int nHeight);
	}
}
