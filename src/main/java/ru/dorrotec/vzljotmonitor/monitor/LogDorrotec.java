/*
 * Appends timestamped lines to one log file per day while logging is enabled. The flag is static,
 * so setLogEnable affects every caller.
 */
package ru.dorrotec.vzljotmonitor.monitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dorrotec.vzljotmonitor.utilities.ExportUtility;

public class LogDorrotec {
	private static final String PATH = Constants.LOGPATH;
	private static boolean bLogEnable = true;
	
	public static void setLogEnable(boolean bLogEnable) {
		LogDorrotec.bLogEnable = bLogEnable;
	}

	public static void SaveLogInFile(String sLog) throws IOException {
		if (bLogEnable) {
			String sFileName;
			String sDate;
			File file = new File(PATH);
			if (!file.exists()) {
				file.mkdir();
			}
			// Day, month and two-digit year form the file name, so each day gets a new .dat file
			// and later calls on the same day add to it.
			sFileName = (new SimpleDateFormat("dd.MM.yy")).format(new Date())+".dat";
			File logfile = new File(ExportUtility.getSaveFilesDir(PATH),sFileName);
			try {
				if (!logfile.exists()) logfile.createNewFile();
				// kk is the hour from 1 to 24, so midnight prints as 24.
				sDate = (new SimpleDateFormat("dd.MM.yy kk:mm:ss")).format(new Date());
				BufferedWriter bw = new BufferedWriter(new FileWriter(logfile, true));
				bw.append(sDate).append(" ").append(sLog).append("\n");
				bw.close();
			} catch (IOException ioe) {
				throw new IOException("Не удалось записать лог в файл: "+ioe.getMessage());
			}
		}
	}
}
