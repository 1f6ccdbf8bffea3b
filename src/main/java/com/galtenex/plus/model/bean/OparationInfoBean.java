/*
 * Extends Oparation with a card type and lets all seven strings travel between Android components
 * as a Parcelable. writeToParcel writes the six inherited fields and then cardType, and CREATOR
 * rebuilds an object through the empty constructor and readFromParcel, which reads them back in
 * that same order.
 */
package com.galtenex.plus.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtenex.plus.utils.LogUtils;
import com.galtenex.calnoro.bean.Oparation;

import app.strings.NativeHelper;

public class OparationInfoBean extends Oparation implements android.os.Parcelable{
	//TAG
	public static final String TAG = "OparationInfoBean";

	protected String cardType;

	/**
	 * newArray only allocates an array of nulls of the given size, while createFromParcel relies
	 * on the no-argument constructor below.
	 */
	public static final Parcelable.Creator<OparationInfoBean> CREATOR = new Parcelable.Creator<OparationInfoBean>() { 
		
		@Override 
		public OparationInfoBean createFromParcel(Parcel in) { 
			OparationInfoBean oparation = new OparationInfoBean(); 
			oparation.readFromParcel(in); 
			return oparation; 
		} 
		
		@Override 
		public OparationInfoBean[] newArray(int size) { 
			return new OparationInfoBean[size]; 
		}
	};


	public OparationInfoBean(String ocrasuite,String ocraseed,String ocrasn,String totpsn,String uli,String httpres,String cardType){
		super(ocrasuite, ocraseed, ocrasn, totpsn, uli, httpres);
		this.cardType = cardType;
	}
	public OparationInfoBean() {
	}

	/**
	 * 
	 * get The card type
	 * 
	 * @return String cardType
	 */
	public String getCardType() {
		LogUtils.loge(TAG, "[OparationInfoBean.getCardType]");
		return cardType;
	}

	/**
	 * 
	 * set The card type
	 * 
	 * @param cardType
	 * 
	 * @return void
	 */
	public void setCardType(String cardType) {
		LogUtils.loge(TAG, "[OparationInfoBean.setCardType]");
		this.cardType = cardType;
	}

	@Override 
	public int describeContents() { 
		LogUtils.loge(NativeHelper.getString(274), "[OparationInfoBean.describeContents]");
		return 0; 
	} 
	
	@Override 
	public void writeToParcel(Parcel dest, int flags) { 
		LogUtils.loge(TAG, "[OparationInfoBean.writeToParcel]");
		dest.writeString(ocrasuite); 
		dest.writeString(ocraseed); 
		dest.writeString(ocrasn);
		dest.writeString(totpsn);
		dest.writeString(uli);
		dest.writeString(httpres);
		dest.writeString(cardType);
	} 
	
	/**
	 * 
	 * Reads the fields in the order written by writeToParcel
	 *
	 * @param in
	 * @return void
	 */
	public void readFromParcel(Parcel in){ 
		LogUtils.loge(TAG, "[OparationInfoBean.readFromParcel]");
		// A null parcel leaves all fields unchanged instead of throwing.
		if (in != null) {
			ocrasuite = in.readString(); 
			ocraseed = in.readString(); 
			ocrasn = in.readString();
			totpsn = in.readString();
			uli = in.readString();
			httpres = in.readString();
			cardType = in.readString();
		}
	}
}
