package com.adobe.argv;

/**
 * A command line that does not follow the usage. The exit code is what the tool returns for it.
 */
public class UsageError extends Exception {
	private static final long serialVersionUID = 1L;

	public UsageError(String message) {
		this(message, 2);
	}

	public UsageError(String message, int exitCode) {
		super(message);
		m_exitCode = exitCode;
	}

	public int getExitCode() {
		return m_exitCode;
	}

	private final int m_exitCode;
}
