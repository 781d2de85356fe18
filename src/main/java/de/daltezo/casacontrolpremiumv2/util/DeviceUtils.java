/*
 * Static lookup tables for the app's device models and device categories. Each model has an int id
 * (the D_ constants) that getDevice turns into a titled ControlItem and getDeviceCategory maps to
 * one of the CATEGORY_ constants; getDeviceTypes maps a category back to its models. getCategories
 * builds the category entries the same way. Further switch tables translate thermostat preset
 * indexes, temperatures, string and drawable resources, and convert the app's model ids to and
 * from a second numbering scheme. Several methods read strings through the application context, so
 * that context must exist before they are called.
 */
package de.daltezo.casacontrolpremiumv2.util;

import de.daltezo.casacontrolpremiumv2.CasaControlApplication;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {
	// Lampe
	public static final int D_NX5064 = 1;
	public static final int D_NX5111 = 2;
	public static final int D_NX5112 = 3;
	public static final int D_NX5063 = 4;
	public static final int D_NX5104 = 5;
	public static final int D_NX5060 = 6;
	public static final int D_NX5065 = 7;
	public static final int D_NX5109 = 8;
	public static final int D_PX1304 = 9;
	public static final int D_PX1305 = 10;
	public static final int D_NX5107 = 11;
	public static final int D_NX5108 = 12;
	public static final int D_NX5022 = 13;

	// Categories IDs zur abgrenzung!

	public static final int CATEGORY_LAMPE = 1;
	public static final int CATEGORY_STECKDOSE = 2;
	public static final int CATEGORY_THERMOSTAT = 3;
	public static final int CATEGORY_SHUTTERS = 4;
	public static final int CATEGORY_ENERGY_METER = 5;
	public static final int CATEGORY_SENSOR = 6;

	/**
	 * Returns a new list of the models in category iTyp, in the order added here; an unknown
	 * category gives an empty list, not null. The groups match getDeviceCategory, so every model
	 * listed here maps back to this same category.
	 */
	public static List<ControlItem> getDeviceTypes(int iTyp) {
		List<ControlItem> controlItemList = new ArrayList<ControlItem>();
		if (CATEGORY_LAMPE == iTyp) {
			controlItemList.add(getDevice(D_NX5064));
			controlItemList.add(getDevice(D_NX5107));
			controlItemList.add(getDevice(D_NX5108));
			controlItemList.add(getDevice(D_NX5109));
			controlItemList.add(getDevice(D_NX5111));
			controlItemList.add(getDevice(D_NX5112));
		} else if (CATEGORY_STECKDOSE == iTyp) {
			controlItemList.add(getDevice(D_NX5063));
			controlItemList.add(getDevice(D_NX5104));
		} else if (CATEGORY_THERMOSTAT == iTyp) {
			controlItemList.add(getDevice(D_NX5060));
		} else if (CATEGORY_ENERGY_METER == iTyp) {
			controlItemList.add(getDevice(D_NX5065));
		} else if (CATEGORY_SENSOR == iTyp) {
			controlItemList.add(getDevice(D_PX1304));
			controlItemList.add(getDevice(D_PX1305));
		} else if (CATEGORY_SHUTTERS == iTyp) {
			controlItemList.add(getDevice(D_NX5022));
		}
		return controlItemList;
	}

	/**
	 * Builds a fresh ControlItem for one model id, titled by a literal or, for some models, by a
	 * string resource read through the application context. Its id is set to the same constant. An
	 * id outside 1 to 13 matches no case and returns null, so callers must check.
	 */
	public static ControlItem getDevice(int iDeviceId) {
		ControlItem controlItem = null;
		switch (iDeviceId) {
		case D_NX5064: {
			controlItem = new ControlItem("NX5064 Funk-Lampenfassung E27");
			controlItem.setId(D_NX5064);
			break;
		}
		case D_NX5111: {
			controlItem = new ControlItem("NX5111 Funkschalter Unterputz");
			controlItem.setId(D_NX5111);
			break;
		}
		case D_NX5112: {
			controlItem = new ControlItem("NX5112 Funk-Doppelschalter Unterputz");
			controlItem.setId(D_NX5112);
			break;
		}
		case D_NX5063: {
			controlItem = new ControlItem("NX5063 Funksteckdose");
			controlItem.setId(D_NX5063);
			break;
		}
		case D_NX5104: {
			controlItem = new ControlItem("NX5104 Funk-Doppelsteckdose");
			controlItem.setId(D_NX5104);
			break;
		}
		case D_NX5060: {
			controlItem = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.nx5060));
			controlItem.setId(D_NX5060);
			break;
		}
		case D_PX1304: {
			controlItem = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.px1304));
			controlItem.setId(D_PX1304);
			break;
		}
		case D_PX1305: {
			controlItem = new ControlItem("PX1305 VisorTech Tür- & Fenstersensor");
			controlItem.setId(D_PX1305);
			break;
		}
		case D_NX5107: {
			controlItem = new ControlItem("NX5107 Funk-Lichtschalter");
			controlItem.setId(D_NX5107);
			break;
		}
		case D_NX5108: {
			controlItem = new ControlItem("NX5108 Funk-Lichtschalter doppelt");
			controlItem.setId(D_NX5108);
			break;
		}
		case D_NX5022: {
			controlItem = new ControlItem("NX5022 Automatischer Gurtwickler");
			controlItem.setId(D_NX5022);
			break;
		}
		case D_NX5065: {
			controlItem = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.nx5065));
			controlItem.setId(D_NX5065);
			break;
		}
		case D_NX5109: {
			controlItem = new ControlItem(
					CasaControlApplication.getAppContext().getString(R.string.nx5109));
			controlItem.setId(D_NX5109);
			break;
		}
		}
		return controlItem;
	}

	/**
	 * Maps preset index 1 to 4 to a temperature text, e.g. 3 gives "20"; any other index returns
	 * the empty string.
	 */
	public static String getTemperatureForPreset(int iTempIndex) {
		String sTemp = "";
		switch (iTempIndex) {
		case 1: {
			sTemp = "5";
			break;
		}
		case 2: {
			sTemp = "16";
			break;
		}
		case 3: {
			sTemp = "20";
			break;
		}
		case 4: {
			sTemp = "22";
			break;
		}
		}
		return sTemp;
	}

	// auf welchem Preset ist der Thermostat Preset Ausgewählt !!
	public static int getTempPreset(int iTempIndex) {
		int iTempPreset = 4;
		switch (iTempIndex) {

		case 4: {
			iTempPreset = 3;
			break;
		}
		case 5: {
			iTempPreset = 2;
			break;
		}
		case 6: {
			iTempPreset = 1;
			break;
		}
		}
		return iTempPreset;
	}

	/**
	 * Returns the string resource id for preset 1, 2 or 3. Preset 4 or any other value gives the
	 * comfort text, matching the default of getPresetStatusResourceById.
	 */
	public static int getPresetStatusNameById(int iId) {
		int iDrawable = R.string.setting_comfort;
		switch (iId) {
		case 1: {
			iDrawable = R.string.setting_anti_frozen;
			break;
		}
		case 2: {
			iDrawable = R.string.setting_economic;
			break;
		}
		case 3: {
			iDrawable = R.string.setting_semi_comfort;
			break;
		}
		}
		return iDrawable;
	}

	/**
	 * Drawable counterpart of getPresetStatusNameById with the same numbering; unknown ids fall
	 * back to the comfort icon.
	 */
	public static int getPresetStatusResourceById(int iId) {
		int iDrawable = R.drawable.preset_comfort;
		switch (iId) {
		case 1: {
			iDrawable = R.drawable.preset_anti_frost;
			break;
		}
		case 2: {
			iDrawable = R.drawable.prest_eco;
			break;
		}
		case 3: {
			iDrawable = R.drawable.preset_semi_comfort;
			break;
		}
		}
		return iDrawable;
	}

	// Diese Methode Zählt anhand der Temperatur auf Welchem Icon der
	// Thermostat ist!
	public static int getTermostatPresetByTemperature(Double temperature) {

		// The ranges are closed and checked in order, so 8 gives 1, 16 gives 2 and 20 gives 3;
		// values outside all three, such as 3 or 22, give 4. The Double is unboxed here, so a null
		// argument throws NullPointerException.
		if (temperature >= 5 && temperature <= 8) {
			return 1;
		} else if (temperature >= 8.5 && temperature <= 16) {
			return 2;
		} else if (temperature >= 16.5 && temperature <= 20) {
			return 3;
		} else {
			return 4;
		}
	}

	/**
	 * Converts an app model id to the other scheme's type code: 3 and 13 give 8, 6 gives 4, 9 and
	 * 10 give 10, and every other id gives 0.
	 */
	public static int getIOSTypeId(int iType) {
		int iIOSType = 0;
		switch (iType) {
		case 3:
		case 13: // NX5022
		{
			iIOSType = 8;
			break;
		}
		case 6: {
			iIOSType = 4;
			break;
		}
		case 9:
		case 10: {
			iIOSType = 10;
			break;
		}
		}
		return iIOSType;
	}

	/**
	 * Converts an app model id to the other scheme's number: 1, 5, 2 and 3 become 1, 2, 3 and 4, 6
	 * becomes 5, 13 becomes 6, and 7 to 12 keep their value. Id 4 has no case and yields 0, which
	 * getManufactureNumberFromIOS maps back to 4, so every id from 1 to 13 survives the round
	 * trip. Any unknown id also yields 0 and so comes back as 4.
	 */
	public static int getIOSManufactureNumber(int iType) {
		// iType = Id dieser App !
		int iIOSType = 0;
		switch (iType) {
		case 1: {
			iIOSType = 1;
			break;
		}
		case 5: {
			iIOSType = 2;
			break;
		}
		case 2: {
			iIOSType = 3;
			break;
		}
		case 3: {
			iIOSType = 4;
			break;
		}

		case 6: {
			iIOSType = 5;
			break;
		}
		case 13: {
			iIOSType = 6;
			break;
		}
		case 7: {
			iIOSType = 7;
			break;
		}

		case 8: {
			iIOSType = 8;
			break;
		}
		case 9: {
			iIOSType = 9;
			break;
		}
		case 10: {
			iIOSType = 10;
			break;
		}
		// NX5107 Lichtschalter
		case 11: {
			iIOSType = 11;
			break;
		}
		// NX5108 Lichtschalter Doppel
		case 12: {
			iIOSType = 12;
			break;
		}

		}
		return iIOSType;
	}

	/**
	 * Inverse of getIOSManufactureNumber. Unmatched numbers, e.g. 13 or a negative value, give 0,
	 * which is no model id.
	 */
	public static int getManufactureNumberFromIOS(int iIOSType) {
		int iAndroidType = 0;
		switch (iIOSType) {
		case 1:
			iAndroidType = 1;
			break;
		case 2:
			iAndroidType = 5;
			break;
		case 0:
			iAndroidType = 4;
			break;
		case 3:
			iAndroidType = 2;
			break;
		case 4:
			iAndroidType = 3;
			break;
		case 5:
			iAndroidType = 6;
			break;
		case 6:
			iAndroidType = 13;
			break;
		case 7:
			iAndroidType = 7;
			break;
		case 8:
			iAndroidType = 8;
			break;
		case 9:
			iAndroidType = 9;
			break;
		case 10:
			iAndroidType = 10;
			break;
		// Lichtschalter NX5107
		case 11:
			iAndroidType = 11;
			break;
		case 12:
			iAndroidType = 12;
			break;
		}
		return iAndroidType;
	}

	/**
	 * Builds a new list of the six category entries on every call, each with its localized title,
	 * icon and CATEGORY_ id; only the lamp entry has its on/off value set to true. The entries are
	 * newly constructed each time, so changing one does not affect later calls.
	 */
	public static List<ControlItem> getCategories() {
		List<ControlItem> controlItemList = new ArrayList<ControlItem>();
		// Lampen
		ControlItem cLamps = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.lampe));
		cLamps.setIvIcon(R.drawable.icon_lights);
		cLamps.setId(CATEGORY_LAMPE);
		cLamps.setOnOffValue(true);
		controlItemList.add(cLamps);

		// Steckdosen
		ControlItem cPlugs = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.steckdosen));
		cPlugs.setIvIcon(R.drawable.icon_outlets);
		cPlugs.setId(CATEGORY_STECKDOSE);
		controlItemList.add(cPlugs);

		// Thermostat
		ControlItem cThermostat = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.thermostat));
		cThermostat.setIvIcon(R.drawable.icon_heaters);
		cThermostat.setId(CATEGORY_THERMOSTAT);
		controlItemList.add(cThermostat);

		// Energy Meter
		ControlItem cEnergyMeter = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.energy_meter));
		cEnergyMeter.setIvIcon(R.drawable.icon_energy);
		cEnergyMeter.setId(CATEGORY_ENERGY_METER);
		controlItemList.add(cEnergyMeter);

		// Shutters
		ControlItem cShutters = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.category_shutters));
		cShutters.setIvIcon(R.drawable.icon_shutters);
		cShutters.setId(CATEGORY_SHUTTERS);
		controlItemList.add(cShutters);

		// Sensors
		ControlItem cSensors = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.category_sensors));
		cSensors.setIvIcon(R.drawable.icon_sensors);
		cSensors.setId(CATEGORY_SENSOR);
		controlItemList.add(cSensors);

		return controlItemList;
	}

	/**
	 * Linear search over a freshly built category list, comparing each int id with the long
	 * argument after widening. No match returns an empty ControlItem rather than null.
	 */
	public static ControlItem getCategoryById(long lId) {
		for (ControlItem cCurrent : getCategories()) {
			if (cCurrent.getId() == lId) {
				return cCurrent;
			}
		}
		return new ControlItem();
	}

	/**
	 * Inverse of getDeviceTypes: returns the CATEGORY_ constant for a model id, or 0 for an id
	 * that matches no case.
	 */
	public static int getDeviceCategory(int iId) {
		int iCat = 0;
		switch (iId) {

		case D_NX5111:
		case D_NX5112:
		case D_NX5107: // Lichtschalter
		case D_NX5064: // Lampe
		case D_NX5108: // Lichtschalter doppelt
		case D_NX5109:
		{
			iCat = CATEGORY_LAMPE;
			break;
		}
		case D_NX5063: // Steckdose
		case D_NX5104: // Steckdose doppelt
		{
			iCat = CATEGORY_STECKDOSE;
			break;
		}
		case D_NX5060: {
			iCat = CATEGORY_THERMOSTAT;
			break;
		}
		case D_NX5022: // NX5022
		{
			iCat = CATEGORY_SHUTTERS;
			break;
		}
		case D_NX5065: {
			iCat = CATEGORY_ENERGY_METER;
			break;
		}
		case D_PX1304: {
			iCat = CATEGORY_SENSOR;
			break;
		}
		case D_PX1305: {
			iCat = CATEGORY_SENSOR;
			break;
		}
		}
		return iCat;
	}

	/**
	 * Checks the item's device type id, not its own id, against the three double models NX5104,
	 * NX5108 and NX5112.
	 */
	public static boolean isDoubleDevice(ControlItem cItem) {
		int iType = cItem.getDeviceTypeId();
		if (D_NX5104 == iType || D_NX5108 == iType || D_NX5112 == iType) {
			return true;
		}
		return false;
	}

	/**
	 * Draws two new ids from the 13 to 24 range. The first id is appended to vIds, which changes
	 * the caller's list, so the second call skips it: an empty list gives 13 and 14, and [13]
	 * gives 14 and 15. The second id is not added.
	 */
	private int[] getDeviceIds(List<Integer> vIds) {
		int[] id = new int[2];

		int iID_1 = getNewId(vIds);
		vIds.add(iID_1);

		int iID_2 = getNewId(vIds);

		id[0] = iID_1;
		id[1] = iID_2;

		return id;
	}

	/**
	 * Returns the lowest id from 13 to 24 that is absent from vIds, or 13 for an empty list. When
	 * all twelve are taken it returns the largest entry plus one, e.g. 25 if 24 is the maximum.
	 * The isEmpty branch ensures vIds is non-empty whenever Collections.max runs.
	 */
	private int getNewId(List<Integer> vIds) {
		int iID = -1;

		if (!vIds.isEmpty()) {
			for (int i = 13; i < 25; i++) {
				if (!vIds.contains(i)) {
					iID = i;
					break;
				}
			}
		} else {
			iID = 13;
		}
		if (iID == -1) {
			iID = Collections.max(vIds) + 1;
		}

		return iID;
	}

	/**
	 * Same scheme as getNewId for the range 1 to 12: an empty list gives 1, and a full range gives
	 * the maximum plus one.
	 */
	private int getNewIdForThermostat(List<Integer> vIds) {
		int iID = -1;

		if (!vIds.isEmpty()) {
			for (int i = 1; i < 13; i++) {
				if (!vIds.contains(i)) {
					iID = i;
					break;
				}
			}
		} else {
			iID = 1;
		}
		if (iID == -1) {
			iID = Collections.max(vIds) + 1;
		}

		return iID;
	}

	/**
	 * Picks the lowest free id from 25 to 36, but only while cItem's id is 0. For an item with a
	 * non-zero id the loop assigns nothing, so the result is the largest entry plus one. An empty
	 * list gives 25 either way.
	 */
	private int getNewIdForNX_5068(ControlItem cItem, List<Integer> vIds) {
		int iID = -1;

		if (!vIds.isEmpty()) {
			for (int i = 25; i < 37; i++) {
				if (!vIds.contains(i) && 0 == cItem.getId()) {
					iID = i;
					break;
				}
			}
		} else {
			iID = 25;
		}
		if (iID == -1) {
			iID = Collections.max(vIds) + 1;
		}

		return iID;
	}

	/**
	 * Same as getNewIdForNX_5068, with the wider range 25 to 60.
	 */
	private int getNewIdForNX_5065(ControlItem cItem, List<Integer> vIds) {
		int iID = -1;

		if (!vIds.isEmpty()) {
			for (int i = 25; i < 61; i++) {
				if (!vIds.contains(i) && 0 == cItem.getId()) {
					iID = i;
					break;
				}
			}
		} else {
			iID = 25;
		}
		if (iID == -1) {
			iID = Collections.max(vIds) + 1;
		}

		return iID;
	}

}
