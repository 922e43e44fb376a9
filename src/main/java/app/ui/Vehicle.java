/*
 * Holds a truck profile: its size, weight, hazMat value, axles, trailers, fifth wheel and speed
 * limit. The constructor sets defaults, with metric overrides for some countries, and can then
 * load each value from preferences through GeocoderClient.readPref. save writes the values back
 * only where they differ. Setters clamp their input to fixed ranges before storing it. Two static
 * helpers store and read a heading avatar as a small index rather than as a drawable id.
 */
package app.ui;

import android.content.Context;

import com.albetia.smarttruckroute.R;

import java.util.Locale;

import app.prefs.GeocoderClient;

/**
 * Vehicle profile that keeps an imperial set (inches, hundredths of a pound, mph) and a metric set
 * (cm, kg, km/h) side by side. isMetric picks which set the setters, getMaxSpeed and isTooTall
 * use. The other set is still saved, loaded and compared.
 */
public final class Vehicle {
    /**
     * Fixed at construction, and a copy keeps it, so changing units needs a new Vehicle built with
     * the other flag.
     */
    public final boolean isMetric;
    /**
     * Inches. The default of 144+18 is 162 in, which is 13 ft 6 in.
     */
    public int height;
    public int length;
    public int width;
    // hundredths of a pound
    public int weight;
    /**
     * The metric set is in centimetres, with weight in whole kilograms. These fields hold their
     * own values and are never converted from the imperial set.
     */
    public int heightCm;
    public int lengthCm;
    public int widthCm;
    public int weightKg;
    public int hazMat;
    public int axles;
    public int trailers;
    public boolean hasFifthWheel;
    /**
     * Both limits default to 0, and getMaxSpeed returns the one that matches isMetric.
     */
    public int maxSpeedMph;
    public int maxSpeedKmh;

    /**
     * Formats a value in the units chosen by isMetric. valueType 0 is length, 1 is weight and 2
     * is speed; any other type returns null. Separators follow the default locale.
     */
    public final String formatValue(int value, int valueType){
        String text = null;
        if (isMetric) {
            if (valueType == 0) { // length
                // Here value is in centimetres. For example, 1650 gives 16 m and 50 cm, shown as
                // "16 m  50 cm    (16.50 m)" in an English locale.
                int m = value / 100;
                int cm = value % 100;
                text = String.format(Locale.getDefault(), "%d m  %d cm    (%.2f m)", m, cm, value / 100D);
            } else if (valueType == 1) { // weight
                // Here value is in kilograms. For example, 40000 gives "40,000 kg    (40.00 t)" in
                // an English locale.
                text = String.format(Locale.getDefault(), "%,d kg    (%.2f t)", value, value / 1000D);
            } else if (valueType == 2) { // speed
                text = String.format(Locale.getDefault(), "%d km/h", value);
            }
        } else {
            if (valueType == 0) { // length
                // Here value is in inches. For example, 162 gives 13 ft and 6 in, followed by
                // (13.50 ft).
                int ft = value / 12;
                int in = value % 12;
                text = String.format(Locale.getDefault(), "%d ft  %d in    (%.2f ft)", ft, in, value / 12D);
            } else if (valueType == 1) { // weight
                // Here value is in hundredths of a pound. For example, 8,000,000 becomes 80,000
                // lb, and 80000 / 2000 gives 40.00 t.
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
     * Clamps to 0..15000 cm in metric or 0..6000 in in imperial, and leaves the other set
     * unchanged. For example, -5 becomes 0, and 7000 in imperial becomes 6000.
     */
    public void setLength(int length){
        if (isMetric) {
            lengthCm = Math.min(1500*10, Math.max(0, length));
        } else {
            this.length = Math.min(6000, Math.max(0, length));
        }
    }

    /**
     * Uses the same pattern with a range of 0..1500 cm (15 m) or 0..600 in (50 ft).
     */
    public void setWidth(int width){
        if (isMetric) {
            widthCm = Math.min(15*100, Math.max(0, width));
        } else {
            this.width = Math.min(50*12, Math.max(0, width));
        }
    }

    /**
     * Compares every field, including both unit sets and isMetric. Keep this in step with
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
        // Requires an exact class match. Because Vehicle is final, this accepts the same objects
        // an instanceof test would.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Vehicle other = (Vehicle) obj;
        if (hasFifthWheel != other.hasFifthWheel) {
            return false;
        }
        if (axles != other.axles) {
            return false;
        }
        if (hazMat != other.hazMat) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        if (heightCm != other.heightCm) {
            return false;
        }
        if (isMetric != other.isMetric) {
            return false;
        }
        if (length != other.length) {
            return false;
        }
        if (lengthCm != other.lengthCm) {
            return false;
        }
        if (trailers != other.trailers) {
            return false;
        }
        if (weight != other.weight) {
            return false;
        }
        if (weightKg != other.weightKg) {
            return false;
        }
        if (width != other.width) {
            return false;
        }
        if (widthCm != other.widthCm) {
            return false;
        }
        if (maxSpeedMph != other.maxSpeedMph) {
            return false;
        }
        if (maxSpeedKmh != other.maxSpeedKmh) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same fifteen fields that equals compares, so equal vehicles get equal hashes.
     * 1231 and 1237 are the values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (hasFifthWheel ? 1231 : 1237);
        result = prime * result + axles;
        result = prime * result + hazMat;
        result = prime * result + height;
        result = prime * result + heightCm;
        result = prime * result + (isMetric ? 1231 : 1237);
        result = prime * result + length;
        result = prime * result + lengthCm;
        result = prime * result + trailers;
        result = prime * result + weight;
        result = prime * result + weightKg;
        result = prime * result + width;
        result = prime * result + widthCm;
        result = prime * result + maxSpeedMph;
        result = prime * result + maxSpeedKmh;
        return result;
    }

	/**
	 * The labels differ from the field names: mMaxSpeed holds maxSpeedMph and m5thWheel holds
	 * hasFifthWheel.
	 */
	@Override
	public String toString() {
		return "TTVehicle [mIsMetric=" + isMetric + ", mHeight=" + height
				+ ", mLength=" + length + ", mWidth=" + width + ", mWeight="
				+ weight + ", mHeightCm=" + heightCm + ", mLengthCm=" + lengthCm
                + ", mWidthCm=" + widthCm + ", mWeightKg=" + weightKg
                + ", mHazMat=" + hazMat
                + ", mAxles=" + axles + ", mTrailers=" + trailers + ", m5thWheel="
				+ hasFifthWheel + ", mMaxSpeed=" + maxSpeedMph + ", mMaxSpeedKmh="
				+ maxSpeedKmh + "]";
	}

    /**
     * The test is strictly greater than the limit. In metric, 430 cm is not too tall but 431 is;
     * in imperial, 174 in (144+30) is not but 175 is. The 162 in default stays under the limit.
     */
    public boolean isTooTall(){
        if (isMetric) {
            return heightCm > 430;
        } else {
            return height > 144+30;
        }
    }

    /**
     * Reads the index that setAvatar stored and maps 1 to 6 back to the heading drawables. A
     * missing key or any other index gives the plain tt_button_heading.
     */
    public static int getAvatarResource(Context context){
        Variant writer = new Variant();
        if (GeocoderClient.readPref(context, "VEHICLEAVATAR", writer)) {
            // objectId here is the stored index, not a drawable id.
            int objectId = writer.getInt();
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
     * Clamps to 0..1500 cm or 0..600 in for the active unit set. Both upper limits sit well above
     * the isTooTall thresholds.
     */
    public void setHeight(int height){
        if (isMetric) {
            heightCm = Math.min(15*100, Math.max(0, height));
        } else {
            this.height = Math.min(50*12, Math.max(0, height));
        }
    }
	
	/**
	 * With load false, only defaults are set and context is never used. With load true, each
	 * stored key overrides its own default.
	 */
	public Vehicle(Context context, boolean load, boolean metric){
        isMetric = metric;

		// The imperial defaults are set whatever metric is: 162 in high, 636 in (53 ft) long, 102
		// in (8 ft 6 in) wide and 8,000,000 hundredths, which is 80,000 lb.
		height = 144+ 18;
		length = 50*12+ 36;
		width = 8*12+ 6;
		weight = 80000*100;
        heightCm = 400;
        lengthCm = 1650;
        widthCm = 255;
        weightKg = 40000;

        // Only metric vehicles get country defaults, chosen by the default locale's region. CA and
        // AU replace all four metric values; any other region keeps 400, 1650, 255 and 40000.
        if (metric) {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            if (country.equals("CA")) {
                heightCm = 415;
                lengthCm = 2300;
                widthCm = 260;
                weightKg = 39500;
            } else if (country.equals("AU")) {
                heightCm = 430;
                lengthCm = 1900;
                widthCm = 250;
                weightKg = 39000;
            }
        }

		hazMat = 0;	
		axles = 5;
		trailers = 1;
		hasFifthWheel = true;
		maxSpeedMph = 0;
		maxSpeedKmh = 0;
		// Each key is read on its own into the reused Variant. A missing key leaves the default
		// assigned above, so the defaults must be set before this block.
		if (load){
		    Variant writer = new Variant();
			if (GeocoderClient.readPref(context, "VEHICLEHEIGHTININCHES", writer))
				height = writer.getInt();
            if (GeocoderClient.readPref(context, "VEHICLELENGTHININCHES", writer))
            	length = writer.getInt();
	        if (GeocoderClient.readPref(context, "VEHICLEWIDTHININCHES", writer))
	        	width = writer.getInt();
	        if (GeocoderClient.readPref(context, "VEHICLEWEIGHT", writer))
	        	weight = writer.getInt();
            if (GeocoderClient.readPref(context, "VEHICLEHEIGHTINCM", writer))
                heightCm = writer.getInt();
            if (GeocoderClient.readPref(context, "VEHICLELENGTHINCM", writer))
                lengthCm = writer.getInt();
            if (GeocoderClient.readPref(context, "VEHICLEWIDTHINCM", writer))
                widthCm = writer.getInt();
            if (GeocoderClient.readPref(context, "VEHICLEWEIGHTINKG", writer))
                weightKg = writer.getInt();
	        if (GeocoderClient.readPref(context, "VEHICLEHAZMAT", writer))
	        	hazMat = writer.getInt();
	        if (GeocoderClient.readPref(context, "VEHICLEAXLE", writer))
	        	axles = writer.getInt();
	        if (GeocoderClient.readPref(context, "VEHICLETRAILER", writer))
	        	trailers = writer.getInt();
	        // This key is read as a boolean, unlike the int keys around it.
	        if (GeocoderClient.readPref(context, "VEHICLE5THWHEEL", writer))
	        	hasFifthWheel = writer.getBool();
	        if (GeocoderClient.readPref(context, "VEHICLEMAXSPEEDINMPH", writer))
	        	maxSpeedMph = writer.getInt();
	        if (GeocoderClient.readPref(context, "VEHICLEMAXSPEEDINKMH", writer))
	        	maxSpeedKmh = writer.getInt();
		}
	}

    /**
     * Metric input is truncated to whole kilograms and capped at 500000. Imperial pounds are first
     * scaled to hundredths, so 80000.5 lb becomes 8000050, capped at 100000000 (1,000,000 lb). A
     * NaN input casts to 0.
     */
    public void setWeight(double weight){
        if (isMetric) {
            weightKg = Math.min(50000*10, Math.max(0, (int)weight));
        } else {
            // pounds are stored in hundredths
            this.weight = Math.min(100000000, Math.max(0, (int)(weight * 100.0D)));
        }
    }

    public int getMaxSpeed(){
        if (isMetric){
            return maxSpeedKmh;
        }else{
            return maxSpeedMph;
        }
    }
	
	/**
	 * Copies every field one by one, including isMetric, so the copy equals its source.
	 */
	public Vehicle(Vehicle vehicle){
	    isMetric = vehicle.isMetric;
		height = vehicle.height;
		length = vehicle.length;
		width = vehicle.width;
		weight = vehicle.weight;
        heightCm = vehicle.heightCm;
        lengthCm = vehicle.lengthCm;
        widthCm = vehicle.widthCm;
        weightKg = vehicle.weightKg;
		hazMat = vehicle.hazMat;
		axles = vehicle.axles;
		trailers = vehicle.trailers;
		hasFifthWheel = vehicle.hasFifthWheel;
		maxSpeedMph = vehicle.maxSpeedMph;
		maxSpeedKmh = vehicle.maxSpeedKmh;
	}
	
	/**
	 * Writes a key only when it is absent or differs from the field, so unchanged values cause no
	 * write. Returns true if at least one key was written. Both unit sets are saved whatever
	 * isMetric is.
	 */
	public boolean save(Context context){
	    // One Variant serves every read and write below; each block refills or overwrites it
	    // before using it.
	    Variant writer = new Variant();
	    boolean save = false;
		// When readPref finds no key, || skips the comparison and the key is written. Otherwise
		// the stored value is compared, and setInt overwrites it before the write.
		if (!GeocoderClient.readPref(context, "VEHICLEHEIGHTININCHES", writer) || writer.getInt() != height){
	        writer.setInt(height);
	        GeocoderClient.writePref(context, "VEHICLEHEIGHTININCHES", writer);
	        save = true;
	    }
        if (!GeocoderClient.readPref(context, "VEHICLELENGTHININCHES", writer) || writer.getInt() != length){
            writer.setInt(length);
            GeocoderClient.writePref(context, "VEHICLELENGTHININCHES", writer);
            save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEWIDTHININCHES", writer) || writer.getInt() != width){
        	writer.setInt(width);
        	GeocoderClient.writePref(context, "VEHICLEWIDTHININCHES", writer);
        	save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEWEIGHT", writer) || writer.getInt() != weight){
        	writer.setInt(weight);
        	GeocoderClient.writePref(context, "VEHICLEWEIGHT", writer);
        	save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEHEIGHTINCM", writer) || writer.getInt() != heightCm){
            writer.setInt(heightCm);
            GeocoderClient.writePref(context, "VEHICLEHEIGHTINCM", writer);
            save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLELENGTHINCM", writer) || writer.getInt() != lengthCm){
            writer.setInt(lengthCm);
            GeocoderClient.writePref(context, "VEHICLELENGTHINCM", writer);
            save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEWIDTHINCM", writer) || writer.getInt() != widthCm){
            writer.setInt(widthCm);
            GeocoderClient.writePref(context, "VEHICLEWIDTHINCM", writer);
            save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEWEIGHTINKG", writer) || writer.getInt() != weightKg){
            writer.setInt(weightKg);
            GeocoderClient.writePref(context, "VEHICLEWEIGHTINKG", writer);
            save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEHAZMAT", writer) || writer.getInt() != hazMat){
        	writer.setInt(hazMat);
        	GeocoderClient.writePref(context, "VEHICLEHAZMAT", writer);
        	save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEAXLE", writer) || writer.getInt() != axles){
        	writer.setInt(axles);
        	GeocoderClient.writePref(context, "VEHICLEAXLE", writer);
        	save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLETRAILER", writer) || writer.getInt() != trailers){
        	writer.setInt(trailers);
        	GeocoderClient.writePref(context, "VEHICLETRAILER", writer);
        	save = true;
        }
        // Compared with getBool and written with setBool, matching how the constructor reads this
        // key.
        if (!GeocoderClient.readPref(context, "VEHICLE5THWHEEL", writer) ||  writer.getBool() != hasFifthWheel){
        	writer.setBool(hasFifthWheel);
        	GeocoderClient.writePref(context, "VEHICLE5THWHEEL", writer);
        	save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEMAXSPEEDINMPH", writer) ||  writer.getInt() != maxSpeedMph){
        	writer.setInt(maxSpeedMph);
        	GeocoderClient.writePref(context, "VEHICLEMAXSPEEDINMPH", writer);
        	save = true;
        }
        if (!GeocoderClient.readPref(context, "VEHICLEMAXSPEEDINKMH", writer) ||  writer.getInt() != maxSpeedKmh){
        	writer.setInt(maxSpeedKmh);
        	GeocoderClient.writePref(context, "VEHICLEMAXSPEEDINKMH", writer);
        	save = true;
        }    
        
        return save;
	}

    /**
     * Saves the index that matches a heading drawable. For any other id nothing is set, so the
     * stored entry is whatever Variant(0) holds.
     */
    public static void setAvatar(Context context, int objectId){
        // Only the six heading drawables map to indexes 1 to 6, the same numbers getAvatarResource
        // reads back. For example, tt_button_heading_3 is saved as 3 and read back as
        // tt_button_heading_3.
        Variant writer = new Variant(0);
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
        // The key is written in every case, including ids that matched none of the drawables.
        GeocoderClient.writePref(context, "VEHICLEAVATAR", writer);
    }
}
