package com.privavik.pulse.client.common.fileutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts processes that need more than the user's rights. On Windows an elevated start goes
 * through the UAC prompt (PowerShell's Start-Process with the RunAs verb); elsewhere there is no
 * such start.
 */
public class ProcessSpawn {

	/** Windows' ERROR_CANCELLED: the user declined the UAC prompt. */
	private static final int ERROR_CANCELLED = 1223;

	/**
	 * Starts executable with args, in directory, with elevated rights, once the user agreed.
	 *
	 * @param timeout the milliseconds to wait for the started process to end; negative: return
	 *            as soon as it has started
	 * @throws ElevationCanceledException when the user declines the elevation
	 * @throws IOException when it cannot be started
	 */
	public static IProcessSpawn execElevated(File directory, long timeout, String executable, String[] args) throws IOException,
			ElevationCanceledException {
		StringBuilder script = new StringBuilder("try { $p = Start-Process -FilePath ").append(quote(executable));
		if (args.length > 0) {
			script.append(" -ArgumentList ");
			for (int i = 0; i < args.length; i++)
				script.append(i == 0 ? "" : ",").append(quoteArg(args[i]));
		}
		script.append(" -WorkingDirectory ").append(quote(directory.getAbsolutePath()));
		script.append(" -Verb RunAs -PassThru -ErrorAction Stop } catch { $e = $_.Exception;");
		script.append(" while ($e -and -not ($e -is [ComponentModel.Win32Exception])) { $e = $e.InnerException };");
		script.append(" if ($e -and $e.NativeErrorCode -eq ").append(ERROR_CANCELLED).append(") { exit ").append(ERROR_CANCELLED);
		script.append(" }; Write-Output $_.Exception.Message; exit 1 }; Write-Output started; $p.WaitForExit(); exit $p.ExitCode");
		List<String> command = new ArrayList<String>();
		command.add("powershell.exe");
		command.add("-NoProfile");
		command.add("-NonInteractive");
		command.add("-Command");
		command.add(script.toString());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(directory);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		process.getOutputStream().close();
		// the first line comes once the prompt is answered
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		try {
			line = reader.readLine();
		} finally {
			reader.close();
		}
		if (!"started".equals(line)) {
			int exit;
			try {
				exit = process.waitFor();
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while starting " + executable, e);
			}
			if (exit == ERROR_CANCELLED)
				throw new ElevationCanceledException("Elevation of " + executable + " was canceled");
			throw new IOException("Unable to start " + executable + " elevated: " + line);
		}
		if (timeout >= 0) {
			try {
				process.waitFor(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return new NativeProcessSpawn(process);
	}

	private static String quote(String text) {
		return "'" + text.replace("'", "''") + "'";
	}

	/** A PowerShell expression for arg as one Windows command-line argument, in double quotes. */
	private static String quoteArg(String arg) {
		String escaped = arg.replaceAll("(\\\\*)\"", "$1$1\\\\\"").replaceAll("(\\\\+)$", "$1$1");
		return "(" + quote("\"" + escaped + "\"").replace("\"", "'+[char]34+'") + ")";
	}
}
