/*
 * Walks an argument array with a cursor that only moves forward: peek checks, without consuming,
 * whether a token remains or whether the next one equals a value, and accept consumes one token or
 * throws UsageError.
 */
package com.adobe.argv;

public class Arguments {
	public Arguments(String[] args) {
		m_args = args;
	}

	public boolean peek() {
		if (m_index < m_args.length) {
			return true;
		} else {
			return false;
		}
	}

	public boolean peek(String value) {
		if (peek() && m_args[m_index].equals(value)) {
			return true;
		} else {
			return false;
		}
	}

	public String accept() throws UsageError {
		if (!peek()) {
			throw new UsageError("not enough arguments");
		} else {
			return m_args[m_index++];
		}
	}

	public void accept(String value) throws UsageError {
		if (!peek()) {
			throw new UsageError("not enough arguments");
		} else if (!peek(value)) {
			throw new UsageError("expected " + value + " instead of "
					+ m_args[m_index]);
		} else {
			m_index++;
		}
	}

	private String[] m_args;
	/**
	 * Index of the next unread argument; each successful accept moves it forward by one.
	 */
	private int m_index = 0;
}
