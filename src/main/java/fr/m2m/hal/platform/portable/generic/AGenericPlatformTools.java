/*
 * Base platform tools that keep the PA channel limits given at construction and use them in
 * aperture checks. They also convert between pulse width and central frequency, delegate default
 * FIR bounds to FiltreFIRUtil, and route buffer allocation and release to NativeMethods. The
 * constructor rejects limit combinations that checkAperture could not handle with a plain modulo
 * mapping.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.tools.FiltreFIRUtil;

import java.nio.ByteBuffer;
import java.util.Set;

public abstract class AGenericPlatformTools implements IPlatformTools {
  private final boolean isEmu;
  private final int countOfPAChannelMax;
  private final int countOfPAChannelReceptionMax;
  private final int countOfPAChannelEmissionMax;
  
  protected AGenericPlatformTools(boolean isEmu, int countOfPAChannelMax, int countOfPAChannelReceptionMax, int countOfPAChannelEmissionMax) {
    this.isEmu = isEmu;
    this.countOfPAChannelMax = countOfPAChannelMax;
    this.countOfPAChannelReceptionMax = countOfPAChannelReceptionMax;
    this.countOfPAChannelEmissionMax = countOfPAChannelEmissionMax;
    
    // The total PA count must be a whole multiple of both the reception and emission counts; for
    // example 64 with 32 and 16 is accepted, while 64 with 24 throws.
    if ((countOfPAChannelMax % countOfPAChannelReceptionMax != 0) || (countOfPAChannelMax % countOfPAChannelEmissionMax != 0))
      throw new HALInternalException("PA Channel Max/R/E count not supported !");
  }

  /**
   * Return default FIR frequency min & max values
   *
   * @param transducerCentralFrequency
   *          the transducer central frequency in Mhz
   * @return the default FIR frequency parameters
   */
  public double[] computeDefaultFIRFreqMinMax(double transducerCentralFrequency) {
    return FiltreFIRUtil.computeDefaultFIRFreqMinMax(transducerCentralFrequency);
  }

  /**
   * Central Frequency computation in Mhz from Pulse Width in ns
   */
  public double computeCentralFrequency(double pulseWidth) {
    // Takes the pulse width as half a period: 1000 / (2 · width in ns) gives MHz, so 100 ns gives
    // 1000 / 100 / 2 = 5 MHz.
    return 1000.0 / pulseWidth / 2.0;
  }

  /**
   * Pulse width computation
   * @param centralFrequency in Mhz
   * @return in ns
   */
  public double computePulseWidth(double centralFrequency) {
    // Inverse of computeCentralFrequency: 5 MHz gives 1000 / 5 / 2 = 100 ns.
    return 1000.0 / centralFrequency / 2.0;
  }

  @Override
  public ByteBuffer allocateBuffer(int capacity) {
    // The second argument is true on real hardware and false under emulation.
    return NativeMethods.BufferAllocate(capacity, !isEmu);
  }

  @Override
  public void releaseBuffer(ByteBuffer buffer) {
    NativeMethods.BufferRelease(buffer);
  }

  public boolean checkAperture(Set<Integer> channelEmission, Set<Integer> channelReception) {
    // An empty set or one larger than the total PA count is refused before any mux test.
    if ((channelEmission.isEmpty()) || (channelEmission.size() > countOfPAChannelMax))
      return false;

    if ((channelReception.isEmpty()) || (channelReception.size() > countOfPAChannelMax))
      return false;

    // The mux test runs only when reception has fewer lines than the total, meaning several
    // channels share one line.
    if (countOfPAChannelReceptionMax < countOfPAChannelMax) {
      if (!checkMux(countOfPAChannelReceptionMax, countOfPAChannelReceptionMax, channelReception))
        return false;
    }

    if (countOfPAChannelEmissionMax < countOfPAChannelMax) {
      if (!checkMux(countOfPAChannelEmissionMax, countOfPAChannelEmissionMax, channelEmission))
        return false;
    }

    return true;
  }

  /**
   * Maps each channel to ch % modulo and fails as soon as two channels land on the same slot; with
   * modulo 32, channels 3 and 35 collide. Both callers pass the same value for chMuxCount and
   * modulo, so every slot index fits the array.
   */
  private static boolean checkMux(int chMuxCount, int modulo, Set<Integer> channels) {
    boolean[] chUsed = new boolean[chMuxCount];
    for (Integer ch : channels) {
      int chMux = ch % modulo;
      if (chUsed[chMux])
        return false;
      chUsed[chMux] = true;
    }
    return true;
  }

}
