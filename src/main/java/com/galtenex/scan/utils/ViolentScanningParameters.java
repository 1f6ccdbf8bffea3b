/*
 * Counts failed attempts within one calendar day and imposes a timed lockout that grows stricter
 * after each round. setConstConfuseFakeTime(true) counts a failure. When the count reaches
 * countFakeThreshold, it records the lockout start and sets isOut while fewer than timeThreshold
 * milliseconds have passed. A failure after the window expires ends the lockout and resets the
 * counter; if isOut was set, it also doubles the window and halves the threshold, to no fewer than
 * 3. A change of date resets every field, and the getters and setters let callers save and restore
 * this state.
 */
package com.galtenex.scan.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.strings.NativeHelper;

public class ViolentScanningParameters {

	private static final int TIMES = 150;
	private static final int TIMES_LONG = 600000;

	private String curData = NativeHelper.getString(45);
	private int currentTimes = -1;
	private int countTime = -1;
	private int ConstConfuseFake = -1;//失败次数计数
	private int ConstConfuseTime = 0;//锁定已持续的时间
	private int countFakeThreshold = 150;
	private int timeThreshold = 600000;
	private boolean isOut = false;
	private long oldBeginTime = -1L;

	public void setConstConfuseFakeTime(boolean isFail) {
		// A call with false does nothing; only failures change state.
		if (isFail) {
			Calendar localCalendar = Calendar.getInstance();
			localCalendar.setTimeInMillis(AndroidUtility.getCurrentTimeValue());
			SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// An empty curData takes today's date formatted as yyyy-MM-dd. A different stored date
			// resets all fields to their initial values and clears curData, so the new date is
			// stored on the next failure.
			if(("").equals(curData)){
				curData = localSimpleDateFormat.format(localCalendar.getTime());
			} else if(!("").equals(curData)){
				String curData1 = localSimpleDateFormat.format(localCalendar.getTime());
				if(!curData.equals(curData1)){
					curData = "";
					currentTimes = -1;
					countTime = -1;
					ConstConfuseFake = -1;
					ConstConfuseTime = 0;
					countFakeThreshold = TIMES;
					timeThreshold = TIMES_LONG;
					isOut = false;
					oldBeginTime = -1L;
				}
			}
			// currentTimes and countTime start at 1 on the first failure, and each is incremented
			// only when a lockout expires.
			if(currentTimes == -1){
				currentTimes = 1;
			}
			if(countTime == -1){
				countTime = 1;
			}
			int fakeCount = ConstConfuseFake;
			// The first failure sets the counter to 1 rather than incrementing it from -1 to 0.
			if(fakeCount == -1){
				ConstConfuseFake = 1;
			} else {
				ConstConfuseFake++;
               if(ConstConfuseFake >= countFakeThreshold){
				   // The start time is taken only on the failure that reaches the threshold
				   // exactly. Later failures during the same lockout keep that start time.
				   if(ConstConfuseFake == countFakeThreshold){
					   oldBeginTime = AndroidUtility.getCurrentTimeValue();
				   }
                   // Inside the window, ConstConfuseTime holds the elapsed milliseconds. For
                   // example, a start at 1,000,000 and a failure at 1,060,000 give 60000, below
                   // the default 600000, so isOut is set.
                   if(AndroidUtility.getCurrentTimeValue() - oldBeginTime < timeThreshold){
                	    ConstConfuseTime = (int) (AndroidUtility.getCurrentTimeValue() - oldBeginTime);
                	    isOut = true;
                   } else {
                	    ConstConfuseTime = 0;
                	    countTime++;
                	    oldBeginTime = -1L;
                	    ConstConfuseFake = -1;

               	        //锁定过后，锁定时间加倍
                	    int TIMES_LONG_ = timeThreshold;
               	        // With default values, the first expired lockout raises the window to
               	        // 1,200,000 ms and lowers the threshold to 75. Further rounds halve the
               	        // threshold with integer division: 37, 18, 9, 4, then 2, which is clamped
               	        // back to 3.
               	        for (int i = 0; i < 1; i++) {
               	    	    if(isOut){
               	    		    TIMES_LONG_ = TIMES_LONG_ * 2;
               	    		    timeThreshold = TIMES_LONG_;
               	                break;
               	    	    }
               	        }

               	        //锁定过后，允许的失败次数减半，最少3次
                	    int TIMES_ = countFakeThreshold;
               	        for (int i = 0; i < 1; i++) {
               	    	    if(isOut){
               	    		    TIMES_ = TIMES_ / 2;
               	    		    countFakeThreshold = TIMES_;
               	                break;
               	    	    }
               	        }

               	        if (countFakeThreshold < 3) {
               	    	    countFakeThreshold = 3;
               	        }

                	    currentTimes++;
                	    isOut = false;
                   }
               }
			}
		}
	}

	public String getCurData() {
		return curData;
	}

	public void setCurData(String curData) {
		this.curData = curData;
	}

	public boolean isOut() {
		return isOut;
	}

	public void setOut(boolean isOut) {
		this.isOut = isOut;
	}

	public int getCurrentTimes() {
		return currentTimes;
	}

	public void setCurrentTimes(int currentTimes) {
		this.currentTimes = currentTimes;
	}

	public int getCountTime() {
		return countTime;
	}

	public void setCountTime(int countTime) {
		this.countTime = countTime;
	}

	public int getConstConfuseFake() {
		return ConstConfuseFake;
	}

	public void setConstConfuseFake(int constConfuseFake) {
		ConstConfuseFake = constConfuseFake;
	}

	public int getConstConfuseTime() {
		return ConstConfuseTime;
	}

	public void setConstConfuseTime(int constConfuseTime) {
		ConstConfuseTime = constConfuseTime;
	}

	public int getCountFakeThreshold() {
		return countFakeThreshold;
	}

	public void setCountFakeThreshold(int countFakeThreshold) {
		this.countFakeThreshold = countFakeThreshold;
	}

	public int getTimeThreshold() {
		return timeThreshold;
	}

	public void setTimeThreshold(int timeThreshold) {
		this.timeThreshold = timeThreshold;
	}

	public long getOldBeginTime() {
		return oldBeginTime;
	}

	public void setOldBeginTime(long oldBeginTime) {
		this.oldBeginTime = oldBeginTime;
	}

	@Override
	public String toString() {
		return "{" +
				"curData='" + curData + '\'' +
				", currentTimes=" + currentTimes +
				", countTime=" + countTime +
				", ConstConfuseFake=" + ConstConfuseFake +
				", ConstConfuseTime=" + ConstConfuseTime +
				", countFakeThreshold=" + countFakeThreshold +
				", timeThreshold=" + timeThreshold +
				", isOut=" + isOut +
				", oldBeginTime=" + oldBeginTime +
				'}';
	}
}
