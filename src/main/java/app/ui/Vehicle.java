package app.ui;

import android.content.Context;

import com.albetia.smarttruckroute.R;

import java.util.Locale;

import app.settings.GeocoderClient;

/**
 * Vehicle profile that keeps an imperial set (inches, hundredths of a pound, mph) and a metric set
 * (cm, kg, km/h) side by side. mIsMetric picks which set the setters, getMaxSpeed and isTooTall
 * use. The other set is still saved, loaded and compared.
 */
public final class Vehicle {
    public final boolean mIsMetric;
    /**
     * Imperial dimensions in inches, for example 636 for 53 ft.
     */
    public int mHeight;
    public int mLength;
    public int mWidth;
    // hundredths of a pound
    public int mWeight;
    /**
     * Metric dimensions in centimetres, with weight in kilograms.
     */
    public int mHeightCm;
    public int mLengthCm;
    public int mWidthCm;
    public int mWeightKg;
    public int mHazMat;
    public int mAxles;
    public int mTrailers;
    public boolean m5thWheel;
    /**
     * Speed caps in mph and km/h. The constructor starts both at 0.
     */
    public int mMaxSpeed;
    public int mMaxSpeedKmh;

    /**
     * Formats a value in the units chosen by mIsMetric. valueType 0 is length, 1 is weight and 2
     * is speed; any other type returns null. Separators follow the default locale.
     */
    public final String formatValue(int value, int valueType){
        String text = null;
        if (mIsMetric) {
            if (valueType == 0) { // length
                // For example, 1650 cm gives "16 m  50 cm    (16.50 m)".
                int m = value / 100;
                int cm = value % 100;
                text = String.format(Locale.getDefault(), "%d m  %d cm    (%.2f m)", m, cm, value / 100D);
            } else if (valueType == 1) { // weight
                // 40000 kg shows as "40,000 kg    (40.00 t)".
                text = String.format(Locale.getDefault(), "%,d kg    (%.2f t)", value, value / 1000D);
            } else if (valueType == 2) { // speed
                text = String.format(Locale.getDefault(), "%d km/h", value);
            }
        } else {
            if (valueType == 0) { // length
                // For example, 162 in gives "13 ft  6 in    (13.50 ft)".
                int ft = value / 12;
                int in = value % 12;
                text = String.format(Locale.getDefault(), "%d ft  %d in    (%.2f ft)", ft, in, value / 12D);
            } else if (valueType == 1) { // weight
                // A stored 8000000 gives 80,000 lb and 40.00 t, at 2000 lb per ton.
                double pounds = value / 100D;
                double tons = pounds / 2000D;
                text = String.format(Locale.getDefault(), "%,.0f lb    (%.2f t)", pounds, tons);
            } else if (valueType == 2) { // speed
                text = String.format(Locale.getDefault(), "%d mph", value);
            }
        }
        return text;
    }

    /**
     * Clamps to 0..15000 cm when metric or 0..6000 in otherwise. Only the active unit's field
     * changes.
     */
    public void setLength(int length){
        if (mIsMetric) {
            mLengthCm = Math.min(1500*10, Math.max(0, length));
        } else {
            mLength = Math.min(6000, Math.max(0, length));
        }
    }

    /**
     * Clamps to 0..1500 cm or 0..600 in (50 ft). Only the active unit's field changes.
     */
    public void setWidth(int width){
        if (mIsMetric) {
            mWidthCm = Math.min(15*100, Math.max(0, width));
        } else {
            mWidth = Math.min(50*12, Math.max(0, width));
        }
    }

    /**
     * Compares every field, including both unit sets and mIsMetric. Keep this in step with
     * hashCode, toString and the copy constructor when adding fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Vehicle other = (Vehicle) obj;
        if (m5thWheel != other.m5thWheel) {
            return false;
        }
        if (mAxles != other.mAxles) {
            return false;
        }
        if (mHazMat != other.mHazMat) {
            return false;
        }
        if (mHeight != other.mHeight) {
            return false;
        }
        if (mHeightCm != other.mHeightCm) {
            return false;
        }
        if (mIsMetric != other.mIsMetric) {
            return false;
        }
        if (mLength != other.mLength) {
            return false;
        }
        if (mLengthCm != other.mLengthCm) {
            return false;
        }
        if (mTrailers != other.mTrailers) {
            return false;
        }
        if (mWeight != other.mWeight) {
            return false;
        }
        if (mWeightKg != other.mWeightKg) {
            return false;
        }
        if (mWidth != other.mWidth) {
            return false;
        }
        if (mWidthCm != other.mWidthCm) {
            return false;
        }
        if (mMaxSpeed != other.mMaxSpeed) {
            return false;
        }
        if (mMaxSpeedKmh != other.mMaxSpeedKmh) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (m5thWheel ? 1231 : 1237);
        result = prime * result + mAxles;
        result = prime * result + mHazMat;
        result = prime * result + mHeight;
        result = prime * result + mHeightCm;
        result = prime * result + (mIsMetric ? 1231 : 1237);
        result = prime * result + mLength;
        result = prime * result + mLengthCm;
        result = prime * result + mTrailers;
        result = prime * result + mWeight;
        result = prime * result + mWeightKg;
        result = prime * result + mWidth;
        result = prime * result + mWidthCm;
        result = prime * result + mMaxSpeed;
        result = prime * result + mMaxSpeedKmh;
        return result;
    }

	@Override
	public String toString() {
		return "TTVehicle [mIsMetric=" + mIsMetric + ", mHeight=" + mHeight
				+ ", mLength=" + mLength + ", mWidth=" + mWidth + ", mWeight="
				+ mWeight + ", mHeightCm=" + mHeightCm + ", mLengthCm=" + mLengthCm
                + ", mWidthCm=" + mWidthCm + ", mWeightKg=" + mWeightKg
                + ", mHazMat=" + mHazMat
                + ", mAxles=" + mAxles + ", mTrailers=" + mTrailers + ", m5thWheel="
				+ m5thWheel + ", mMaxSpeed=" + mMaxSpeed + ", mMaxSpeedKmh="
				+ mMaxSpeedKmh + "]";
	}

    /**
     * The limits are strict, so exactly 430 cm or 174 in (14 ft 6 in) is not too tall. Only the
     * active unit's height is checked.
     */
    public boolean isTooTall(){
        if (mIsMetric) {
            return mHeightCm > 430;
        } else {
            return mHeight > 144+30;
        }
    }

    /**
     * Maps the stored avatar index 1..6 to a drawable. A missing entry or any other number gives
     * tt_button_heading. The numbering must match setAvatar.
     */
    public static int getAvatarResource(Context context){
        PrefsWriter writer = new PrefsWriter();
        if (GeocoderClient.load(context, "VEHICLEAVATAR", writer)) {
            int objectId = (int) writer.getInt();
            switch (objectId) {
                case 1:
                    return R.drawable.tt_button_heading_1;
                case 2:
                    return R.drawable.tt_button_heading_2;
                case 3:
                    return R.drawable.tt_button_heading_3;
                case 4:
                    return R.drawable.tt_button_heading_4;
                case 5:
                    return R.drawable.tt_button_heading_5;
                case 6:
                    return R.drawable.tt_button_heading_6;
            }
        }
        return R.drawable.tt_button_heading;
    }

    /**
     * Clamps to 0..1500 cm or 0..600 in (50 ft).
     */
    public void setHeight(int height){
        if (mIsMetric) {
            mHeightCm = Math.min(15*100, Math.max(0, height));
        } else {
            mHeight = Math.min(50*12, Math.max(0, height));
        }
    }
	
	/**
	 * Fills in the defaults first. When load is set, each field whose key is stored is then
	 * overridden, and fields without a key keep the default. Loaded values bypass the setters, so
	 * the setter clamps don't apply to them.
	 */
	public Vehicle(Context context, boolean load, boolean metric){
        mIsMetric = metric;

		// 162 in is 13 ft 6 in, 636 in is 53 ft and 102 in is 8 ft 6 in. The 80,000 lb weight is
		// stored in hundredths as 8,000,000.
		mHeight = 144+ 18;
		mLength = 50*12+ 36;
		mWidth = 8*12+ 6;
		mWeight = 80000*100;
        mHeightCm = 400;
        mLengthCm = 1650;
        mWidthCm = 255;
        mWeightKg = 40000;

        // The country comes from the default locale and is checked only for metric profiles. Other
        // countries keep the 400/1650/255/40000 defaults.
        if (metric) {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            if (country.equals("CA")) {
                mHeightCm = 415;
                mLengthCm = 2300;
                mWidthCm = 260;
                mWeightKg = 39500;
            } else if (country.equals("AU")) {
                mHeightCm = 430;
                mLengthCm = 1900;
                mWidthCm = 250;
                mWeightKg = 39000;
            }
        }

		mHazMat = 0;	
		mAxles = 5;
		mTrailers = 1;
		m5thWheel = true;
		mMaxSpeed = 0;
		mMaxSpeedKmh = 0;
		if (load){
		    PrefsWriter writer = new PrefsWriter();
			if (GeocoderClient.load(context, "VEHICLEHEIGHTININCHES", writer))
				mHeight = (int)writer.getInt();
            if (GeocoderClient.load(context, "VEHICLELENGTHININCHES", writer))
            	mLength = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLEWIDTHININCHES", writer))
	        	mWidth = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLEWEIGHT", writer))
	        	mWeight = (int)writer.getInt();
            if (GeocoderClient.load(context, "VEHICLEHEIGHTINCM", writer))
                mHeightCm = (int)writer.getInt();
            if (GeocoderClient.load(context, "VEHICLELENGTHINCM", writer))
                mLengthCm = (int)writer.getInt();
            if (GeocoderClient.load(context, "VEHICLEWIDTHINCM", writer))
                mWidthCm = (int)writer.getInt();
            if (GeocoderClient.load(context, "VEHICLEWEIGHTINKG", writer))
                mWeightKg = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLEHAZMAT", writer))
	        	mHazMat = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLEAXLE", writer))
	        	mAxles = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLETRAILER", writer))
	        	mTrailers = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLE5THWHEEL", writer))
	        	m5thWheel = writer.getBool();
	        if (GeocoderClient.load(context, "VEHICLEMAXSPEEDINMPH", writer))
	        	mMaxSpeed = (int)writer.getInt();
	        if (GeocoderClient.load(context, "VEHICLEMAXSPEEDINKMH", writer))
	        	mMaxSpeedKmh = (int)writer.getInt();
		}
	}

    /**
     * Kilograms are truncated to an int and clamped to 0..500000. Pounds are scaled by 100 and
     * truncated, so 80000.5 lb becomes 8000050, with a cap of 100000000 (1,000,000 lb).
     */
    public void setWeight(double weight){
        if (mIsMetric) {
            mWeightKg = Math.min(50000*10, Math.max(0, (int)weight));
        } else {
            // pounds are stored in hundredths
            mWeight = Math.min(100000000, Math.max(0, (int)(weight * 100.0D)));
        }
    }

    /**
     * Returns the speed cap in the active unit. It is 0 unless set or loaded.
     */
    public int getMaxSpeed(){
        if (mIsMetric){
            return mMaxSpeedKmh;
        }else{
            return mMaxSpeed;
        }
    }
	
	/**
	 * Copies every field. Keep this in step with equals when fields are added.
	 */
	public Vehicle(Vehicle vehicle){
	    mIsMetric = vehicle.mIsMetric;
		mHeight = vehicle.mHeight;
		mLength = vehicle.mLength;
		mWidth = vehicle.mWidth;
		mWeight = vehicle.mWeight;
        mHeightCm = vehicle.mHeightCm;
        mLengthCm = vehicle.mLengthCm;
        mWidthCm = vehicle.mWidthCm;
        mWeightKg = vehicle.mWeightKg;
		mHazMat = vehicle.mHazMat;
		mAxles = vehicle.mAxles;
		mTrailers = vehicle.mTrailers;
		m5thWheel = vehicle.m5thWheel;
		mMaxSpeed = vehicle.mMaxSpeed;
		mMaxSpeedKmh = vehicle.mMaxSpeedKmh;
	}
	
	/**
	 * Writes a key only when it is absent or differs from the field, so unchanged values cause no
	 * write. Returns true if at least one key was written. Both unit sets are saved whatever
	 * mIsMetric is.
	 */
	public boolean save(Context context){
	    PrefsWriter writer = new PrefsWriter();
	    boolean save = false;
		// The || short-circuits, so the stored value is read only after a successful load.
		if (!GeocoderClient.load(context, "VEHICLEHEIGHTININCHES", writer) || writer.getInt() != mHeight){
	        writer.setInt(mHeight);
	        GeocoderClient.save(context, "VEHICLEHEIGHTININCHES", writer);
	        save = true;
	    }
        if (!GeocoderClient.load(context, "VEHICLELENGTHININCHES", writer) || writer.getInt() != mLength){
            writer.setInt(mLength);
            GeocoderClient.save(context, "VEHICLELENGTHININCHES", writer);
            save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEWIDTHININCHES", writer) || writer.getInt() != mWidth){
        	writer.setInt(mWidth);
        	GeocoderClient.save(context, "VEHICLEWIDTHININCHES", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEWEIGHT", writer) || writer.getInt() != mWeight){
        	writer.setInt(mWeight);
        	GeocoderClient.save(context, "VEHICLEWEIGHT", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEHEIGHTINCM", writer) || writer.getInt() != mHeightCm){
            writer.setInt(mHeightCm);
            GeocoderClient.save(context, "VEHICLEHEIGHTINCM", writer);
            save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLELENGTHINCM", writer) || writer.getInt() != mLengthCm){
            writer.setInt(mLengthCm);
            GeocoderClient.save(context, "VEHICLELENGTHINCM", writer);
            save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEWIDTHINCM", writer) || writer.getInt() != mWidthCm){
            writer.setInt(mWidthCm);
            GeocoderClient.save(context, "VEHICLEWIDTHINCM", writer);
            save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEWEIGHTINKG", writer) || writer.getInt() != mWeightKg){
            writer.setInt(mWeightKg);
            GeocoderClient.save(context, "VEHICLEWEIGHTINKG", writer);
            save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEHAZMAT", writer) || writer.getInt() != mHazMat){
        	writer.setInt(mHazMat);
        	GeocoderClient.save(context, "VEHICLEHAZMAT", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEAXLE", writer) || writer.getInt() != mAxles){
        	writer.setInt(mAxles);
        	GeocoderClient.save(context, "VEHICLEAXLE", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLETRAILER", writer) || writer.getInt() != mTrailers){
        	writer.setInt(mTrailers);
        	GeocoderClient.save(context, "VEHICLETRAILER", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLE5THWHEEL", writer) ||  writer.getBool() != m5thWheel){
        	writer.setBool(m5thWheel);
        	GeocoderClient.save(context, "VEHICLE5THWHEEL", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEMAXSPEEDINMPH", writer) ||  writer.getInt() != mMaxSpeed){
        	writer.setInt(mMaxSpeed);
        	GeocoderClient.save(context, "VEHICLEMAXSPEEDINMPH", writer);
        	save = true;
        }
        if (!GeocoderClient.load(context, "VEHICLEMAXSPEEDINKMH", writer) ||  writer.getInt() != mMaxSpeedKmh){
        	writer.setInt(mMaxSpeedKmh);
        	GeocoderClient.save(context, "VEHICLEMAXSPEEDINKMH", writer);
        	save = true;
        }    
        
        return save;
	}

    /**
     * Saves the index that matches a heading drawable. For any other id nothing is set, so the
     * stored entry is whatever PrefsWriter(0) holds.
     */
    public static void setAvatar(Context context, int objectId){
        PrefsWriter writer = new PrefsWriter(0);
        if (objectId == R.drawable.tt_button_heading_1)
            writer.setInt(1);
        else if (objectId == R.drawable.tt_button_heading_2)
            writer.setInt(2);
        else if (objectId == R.drawable.tt_button_heading_3)
            writer.setInt(3);
        else if (objectId == R.drawable.tt_button_heading_4)
            writer.setInt(4);
        else if (objectId == R.drawable.tt_button_heading_5)
            writer.setInt(5);
        else if (objectId == R.drawable.tt_button_heading_6)
            writer.setInt(6);
        GeocoderClient.save(context, "VEHICLEAVATAR", writer);
    }
}
