/*
 * Settings shared by every firmware: trigger, acquisition auto-stop, coder and coder simulation.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

public interface IChunkStandardSetter {
	void set_staticParam_trigger_on_coder(boolean onCoder);

	/** Distance between shots on coder, in mm. */
	void set_staticParam_trigger_step(double step);

	void set_staticParam_auto_stop(boolean autoStopped);

	/** Coder input, 0 to 4. */
	void set_staticParam_coder_input(int inputIndex);

	/** Coder resolution, in steps per mm. */
	void set_staticParam_coder_resolution(double resolution);

	void set_staticParam_coder_simu_e(boolean enabled);

	/** Simulated coder speed, in mm/s. */
	void set_staticParam_coder_simu_speed(double speed);
}
