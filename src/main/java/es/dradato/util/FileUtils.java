/*
 * Reads a whole text file into one string, appending "\n" after every line; an I/O error is
 * printed and whatever was read before it is returned.
 */
package es.dradato.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A simple util class for reading text files.
 */
public class FileUtils {

	public static String readFile(String path) {
		StringBuilder text = new StringBuilder();
		try (RandomAccessFile raf = new RandomAccessFile(path, "r"))
		{
			String line;

			while ((line = raf.readLine()) != null)
			{
				text.append(line);
				text.append("\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return text.toString();
	}
}
