package com.alvonia.insight.performancelibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StyleData implements Parcelable {
	/**
	 * Required by Parcelable so the Android framework can rebuild StyleData instances, and arrays
	 * of them, from a Parcel.
	 */
	public static final Creator<StyleData> CREATOR = new Creator<StyleData>() {
		@Override
		public StyleData createFromParcel(Parcel in) {
			return new StyleData(in);
		}

		@Override
		public StyleData[] newArray(int size) {
			return new StyleData[size];
		}
	};
	/**
	 * Sets the color of the legend (x axis) of a {@link ComplexBarChart}.
	 */
	public int colorBarLegend;
	/**
	 * Sets the color of the bars of a {@link ComplexBarChart}.
	 */
	public int colorBarChart;
	/**
	 * Sets the color of the text on the bars of a {@link ComplexBarChart}, if
	 * the text is inside the bar.
	 */
	public int colorBarChartValue;
	/**
	 * Sets the color of the text left to the y axis of a {@link ComplexBarChart}.
	 */
	public int colorChartLegend;
	/**
	 * Sets the color of the text on the bars of a {@link ComplexBarChart}, if
	 * the text is outside the bar.
	 */
	public int colorBarChartValueOutside;
	/**
	 * Text displayed if no data for the selected point of time is available
	 * (default value: "").
	 */
	public String notEnoughDataBarText = "";
	/**
	 * Color of the area below an icon.
	 */
	public int backgroundColorBarChart;
	/**
	 * Sets the 9 patch graphic (.9.png) id for the shadow every view uses.
	 */
	public int shadow9PatchId;
	/**
	 * Sets the default color of all icons.
	 */
	public int iconColor;
	/**
	 * Sets the color of the small info button in the bottom of a main view.
	 */
	public int infoIconColor;
	/**
	 * Sets the background color of all icons.
	 */
	public int backgroundColor;
	/**
	 * Sets the color of the text in the header of a main view.
	 */
	public int headerTextColor;
	public boolean multiColored;

	public int colorBarChartDataSpeed2G;
	public int colorBarChartDataSpeed3G;
	public int colorBarChartDataSpeed4G;
	public int colorBarChartDataSpeedWifi;

	public int colorBarChartSignalStrengthExcellent;
	public int colorBarChartSignalStrengthGood;
	public int colorBarChartSignalStrengthFair;
	public int colorBarChartSignalStrengthPoor;
	public int colorBarChartSignalStrengthBad;

	public int colorBarChartDroppedCalls;

	public int colorBarChartTechnologyShare2G;
	public int colorBarChartTechnologyShare3G;
	public int colorBarChartTechnologyShare4G;
	public int colorBarChartTechnologyShareWifi;

	public int colorBarChartDataAvailabilityMobile;
	public int colorBarChartDataAvailabilityWifi;

	/**
	 * Creates a StyleData object with default style parameters
	 */
	public StyleData() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; Parcel values carry no names,
	 * so adding, removing or reordering a field on one side only shifts every later value into the
	 * wrong field.
	 */
	private StyleData(Parcel in) {
		colorBarLegend = in.readInt();
		colorBarChart = in.readInt();
		colorBarChartValue = in.readInt();
		colorChartLegend = in.readInt();
		colorBarChartValueOutside = in.readInt();
		backgroundColorBarChart = in.readInt();
		// The string sits between ints, so its position must match writeString in writeToParcel;
		// the "" field default does not apply here, and a null written on the other side is read
		// back as null.
		notEnoughDataBarText = in.readString();
		shadow9PatchId = in.readInt();
		iconColor = in.readInt();
		infoIconColor = in.readInt();
		backgroundColor = in.readInt();
		headerTextColor = in.readInt();
		// The boolean travels as one byte written as 1 or 0; any nonzero byte reads back as true.
		multiColored = in.readByte() != 0;

		colorBarChartDataSpeed2G = in.readInt();
		colorBarChartDataSpeed3G = in.readInt();
		colorBarChartDataSpeed4G = in.readInt();
		colorBarChartDataSpeedWifi = in.readInt();

		colorBarChartSignalStrengthExcellent = in.readInt();
		colorBarChartSignalStrengthGood = in.readInt();
		colorBarChartSignalStrengthFair = in.readInt();
		colorBarChartSignalStrengthPoor = in.readInt();
		colorBarChartSignalStrengthBad = in.readInt();

		colorBarChartDroppedCalls = in.readInt();

		colorBarChartTechnologyShare2G = in.readInt();
		colorBarChartTechnologyShare3G = in.readInt();
		colorBarChartTechnologyShare4G = in.readInt();
		colorBarChartTechnologyShareWifi = in.readInt();

		colorBarChartDataAvailabilityMobile = in.readInt();
		colorBarChartDataAvailabilityWifi = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(colorBarLegend);
		dest.writeInt(colorBarChart);
		dest.writeInt(colorBarChartValue);
		dest.writeInt(colorChartLegend);
		dest.writeInt(colorBarChartValueOutside);
		dest.writeInt(backgroundColorBarChart);
		dest.writeString(notEnoughDataBarText);
		dest.writeInt(shadow9PatchId);
		dest.writeInt(iconColor);
		dest.writeInt(infoIconColor);
		dest.writeInt(backgroundColor);
		dest.writeInt(headerTextColor);
		dest.writeByte((byte) (multiColored ? 1 : 0));

		dest.writeInt(colorBarChartDataSpeed2G);
		dest.writeInt(colorBarChartDataSpeed3G);
		dest.writeInt(colorBarChartDataSpeed4G);
		dest.writeInt(colorBarChartDataSpeedWifi);

		dest.writeInt(colorBarChartSignalStrengthExcellent);
		dest.writeInt(colorBarChartSignalStrengthGood);
		dest.writeInt(colorBarChartSignalStrengthFair);
		dest.writeInt(colorBarChartSignalStrengthPoor);
		dest.writeInt(colorBarChartSignalStrengthBad);

		dest.writeInt(colorBarChartDroppedCalls);

		dest.writeInt(colorBarChartTechnologyShare2G);
		dest.writeInt(colorBarChartTechnologyShare3G);
		dest.writeInt(colorBarChartTechnologyShare4G);
		dest.writeInt(colorBarChartTechnologyShareWifi);

		dest.writeInt(colorBarChartDataAvailabilityMobile);
		dest.writeInt(colorBarChartDataAvailabilityWifi);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
