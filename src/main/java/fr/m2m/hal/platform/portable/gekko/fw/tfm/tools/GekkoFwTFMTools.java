/*
 * TOF tools of the Gekko TFM firmware. The source table holds little-endian 16-bit values
 * [channel][point] (emission table first when emission and reception differ); the firmware table
 * holds [channel][tofCountMax] for channelCountMax channels, the reception table after it.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.tools;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringJoiner;

public class GekkoFwTFMTools extends AGekkoGenericFwTFMTools implements IFwTFMTools {

	/** The properties are not read: they load after construction, and the limits come with each call. */
	public GekkoFwTFMTools(final IGekkoFwTFMProperties fwProperties) {
	}

	@Override
	public ByteBuffer convertCivaTofToFWTof(final ByteBuffer civaTof, final int channelCountMax, final int tofCountMax, final ISalvoTFM salvo) {
		// The table is as wide as the product of the TOF grid sizes along X and Y, so a 10 x 12
		// grid gives 120 points per channel.
		final int pointCount = salvo.getTofXCount() * salvo.getTofYCount();
		final int tableCount = salvo.isTofERIdentical() ? 1 : 2;
		// Each value takes 2 bytes, so the channel count is limit / 2 / pointCount / tableCount,
		// rounded down. For example, 4800 bytes, 120 points and 2 tables give 4800 / 2 / 120 / 2 =
		// 10 channels. The ternary avoids dividing by zero when the grid is empty.
		final int channelCount = (pointCount < 1) ? 0 : civaTof.limit() / 2 / pointCount / tableCount;
		if ((pointCount < 1) || (pointCount > tofCountMax) || (channelCount > channelCountMax)) {
			throw new HALSettingsGeneratorDataInvalidException("TOF table of " + channelCount + " channels x " + pointCount + " points does not fit " + channelCountMax + " x " + tofCountMax + " !");
		}
		// The duplicate reads the caller's bytes little-endian without changing the byte order or
		// position of the caller's buffer.
		final ByteBuffer source = civaTof.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		// The buffer is sized for the firmware maxima, tableCount x channelCountMax x tofCountMax
		// shorts. Slots past channelCount or pointCount keep the zero the allocation fills them
		// with.
		final ByteBuffer result = ByteBuffer.allocateDirect(tableCount * channelCountMax * tofCountMax * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int table = 0; table < tableCount; table++) {
			for (int channel = 0; channel < channelCount; channel++) {
				for (int point = 0; point < pointCount; point++) {
					final short value = source.getShort(((table * channelCount + channel) * pointCount + point) * 2);
					// The offset is repacked from source strides to firmware strides. For table 1,
					// channel 2, point 5, with 10 channels and 120 points, the source offset is
					// ((1*10+2)*120+5)*2 = 2890. With maxima of 16 and 128, the firmware offset is
					// ((1*16+2)*128+5)*2 = 4618.
					result.putShort(((table * channelCountMax + channel) * tofCountMax + point) * 2, value);
				}
			}
		}
		// Absolute puts leave the position at 0 and the limit at the full capacity.
		return result;
	}

	@Override
	public void exportCivaTofToCSV(final File csvFile, final ByteBuffer civaTof, final ISalvoTFM salvo) {
		final int pointCount = salvo.getTofXCount() * salvo.getTofYCount();
		// The row count is taken from the buffer length rather than from the salvo. When emission
		// and reception differ, the reception channels therefore follow as extra rows.
		GekkoFwTFMTools.writeCSV(csvFile, civaTof, civaTof.limit() / 2 / pointCount, pointCount);
	}

	@Override
	public void exportFwTofToCSV(final File csvFile, final ByteBuffer fwTof, final int channelCountMax, final int tofCountMax, final ISalvoTFM salvo) {
		// Rows include the zero padding channels, and each row is tofCountMax wide, so the whole
		// firmware table is written.
		GekkoFwTFMTools.writeCSV(csvFile, fwTof, (salvo.isTofERIdentical() ? 1 : 2) * channelCountMax, tofCountMax);
	}

	/** One row per channel, unsigned 16-bit values separated by ';'. */
	private static void writeCSV(final File csvFile, final ByteBuffer tof, final int rowCount, final int columnCount) {
		final ByteBuffer source = tof.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		try (PrintWriter writer = new PrintWriter(csvFile)) {
			for (int row = 0; row < rowCount; row++) {
				final StringJoiner line = new StringJoiner(";");
				for (int column = 0; column < columnCount; column++) {
					// Masking with 0xFFFF prints the value as unsigned, so a stored short of -1 is
					// written as 65535.
					line.add(Integer.toString(source.getShort((row * columnCount + column) * 2) & 0xFFFF));
				}
				writer.println(line);
			}
		} catch (final IOException e) {
			// The PrintWriter constructor's FileNotFoundException is an IOException, so a missing
			// folder or a file that cannot be created ends up here, wrapped with the file's path.
			throw new HALInternalException(csvFile.getAbsolutePath(), e);
		}
	}
}
