/*
 * Tools of a TFM firmware: conversion of a salvo's TOF table to the firmware layout and its CSV
 * export.
 */
package fr.m2m.hal.fw.tools.tfm;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;

import java.io.File;
import java.nio.ByteBuffer;

public interface IFwTFMTools extends IHALFirmwareTools {

	ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int channelCountMax, int tofCountMax, ISalvoTFM salvo);

	void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo);

	void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int channelCountMax, int tofCountMax, ISalvoTFM salvo);
}
