/*
 * Holds the shared result codes and listener interfaces used by the native wrappers in this
 * package. TResult holds int result codes. The interfaces are what the wrappers' main-thread
 * Handlers call, passing results as ints such as dwResult.
 */
package com.soldenor.mlplayer.business;

public class IMCommon {

    /**
     * Zero is success and 100 is success from cache. Small positive values name network and format
     * conditions. Negatives name errors, grouped around -1 to -17, -20 to -26 and -30 to -39.
     * TResult is a non-static inner class, but its compile-time constants are still read as
     * IMCommon.TResult.ESuccess and so on.
     */
    public class TResult {
		public static final int ENetDisconnect = 1;
		public static final int ENetTimeout = 2;
		public static final int EPartialContent = 3;
		public static final int ENothing = 4;
		public static final int ENotSupportFormat = 5;
		public static final int EUnknownFormat = 6;
		public static final int EProtocolFormatError = 7;
		public static final int ENotSupportOffline = 8;
		public static final int ESuccessCache = 100;
		public static final int ESuccess = 0;
		public static final int EUnknownError = -1;
		public static final int EVersionError = -3;
		public static final int EKicked = -4;
		public static final int EParams = -8;
		public static final int EUserOrPassError = -10;
		public static final int EUserusing=-12;
		public static final int EUserdisabled=-13;
		public static final int EDuplicaterating=-14;
		public static final int EIsGone=-15;
		public static final int EBound = -16;
		public static final int ENoPowerCourse = -17;
		
		public static final int EJoinGroupError = -20;
		public static final int ECreateGroupError = -21;
		public static final int EGetGroupListError = -22;
		public static final int EGetGroupInfoError = -23;
		public static final int EApplyGroupError = -24;
		public static final int EGroupInexistence = -26;
		
		public static final int ETimeNotStart = -30;
		public static final int ETimeEnd = -31;
		public static final int EBeCancel = -32;
		public static final int ENotBelong = -33;
		public static final int EOutNum = -34;
		public static final int EGetAddStarError = -39;
    }

    /**
     * The wrappers call OnUpdateDataProgress for message type 1 and OnUpdateDataFinish for type 2,
     * each with the message's arg1.
     */
    public static interface IMUpdateDataListener {
        public abstract void OnUpdateDataProgress(int dwProgress);
        public abstract void OnUpdateDataFinish(int dwResult);
    }

    public static interface IMSimpleResultListener {
        public abstract void OnRequestFinish(int dwResult);
    }

    public static interface IMGetImageListener {
        public abstract void OnFinish(int dwResult, int dwIndex);
    }

    public static interface IMLoginListener {
        public abstract void OnLogin(int dwResult, int dwIndex);
    }
    
    public static interface IMRatingListener {
        public abstract void OnRating(int dwResult, int dwIndex);
    }
}
