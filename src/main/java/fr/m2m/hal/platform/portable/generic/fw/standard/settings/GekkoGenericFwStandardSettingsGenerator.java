/*
 * Settings common to every Gekko firmware: reads the field mapping of settings.csv and writes
 * the trigger, auto-stop, coder and coder simulation fields.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingField;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkStandardSetter;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.util.ArrayList;
import java.util.List;

public final class GekkoGenericFwStandardSettingsGenerator {

	/** Reads settings.csv: "name;group;offset;bits;default" per line, offset in bits. */
	public static List<MappingField> createMappingGroupList(final String settingsCsvPath) {
		final List<MappingField> fields = new ArrayList<>();
		for (final String[] cols : GroupFileReader.readCsv(settingsCsvPath)) {
			fields.add(new MappingField(cols[0], cols[1], Integer.parseInt(cols[2]), Integer.parseInt(cols[3]), Long.decode(cols[4])));
		}
		return fields;
	}

	/** A null trigger is written as an internal (not on coder) trigger with a step of 0. */
	public static void initializeTrigger(final IChunkStandardSetter setter, final ITrigger trigger, final boolean acquisitionAutoStopped) {
		setter.set_staticParam_trigger_on_coder(trigger != null && trigger.isOnCoder());
		setter.set_staticParam_trigger_step(trigger != null ? trigger.getStep() : 0);
		setter.set_staticParam_auto_stop(acquisitionAutoStopped);
	}

	/** A null coder is written as input 0 with a resolution of 0. */
	public static void initializeCoder(final IChunkStandardSetter setter, final ICoder coder) {
		setter.set_staticParam_coder_input(coder != null ? coder.getInputIndex() : 0);
		setter.set_staticParam_coder_resolution(coder != null ? coder.getResolution() : 0);
	}

	/** Simulation is enabled when coderSimu is not null. */
	public static void initializeCoderSimu(final IChunkStandardSetter setter, final ICoderSimu coderSimu) {
		setter.set_staticParam_coder_simu_e(coderSimu != null);
		setter.set_staticParam_coder_simu_speed(coderSimu != null ? coderSimu.getSpeed() : 0);
	}
}
