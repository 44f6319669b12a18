/*
 * Splits a distinguished name into attribute=value parts and stores each value under its trimmed,
 * upper-cased key, which the getters then look up. A null name gives an empty result, and every
 * getter returns null.
 */
package com.velvatra.superexplorer2.common.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields of an X.500 distinguished name such as "CN=example.com, O=Example\, Inc., C=US".
 * Missing fields are null.
 */
class CertInfo
{
	private final Map<String, String> fields = new HashMap<>();

	static CertInfo parse(String dn)
	{
		CertInfo info = new CertInfo();
		if (dn == null)
		{
			return info;
		}

		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < dn.length(); i++)
		{
			char c = dn.charAt(i);
			// A backslash makes the next character literal, so "O=Example\, Inc." is stored as O =
			// "Example, Inc.". A backslash as the last character falls through and is kept as is.
			if (c == '\\' && i + 1 < dn.length())
			{
				part.append(dn.charAt(++i));
			}
			else if (c == '"')
			{
				// Quote marks are dropped and only switch quoting, so separators between quotes
				// stay part of the value.
				quoted = !quoted;
			}
			else if ((c == ',' || c == ';' || c == '+') && !quoted)
			{
				// Comma, semicolon and plus each end a part, so the values of a multi-valued RDN
				// become separate fields.
				info.add(part.toString());
				part.setLength(0);
			}
			else
			{
				part.append(c);
			}
		}
		info.add(part.toString());
		return info;
	}

	private void add(String attribute)
	{
		int eq = attribute.indexOf('=');
		// Parts with no '=' or with an empty key (eq is 0) are ignored.
		if (eq > 0)
		{
			String key = attribute.substring(0, eq).trim().toUpperCase();
			// the first value of a repeated attribute is kept
			if (!fields.containsKey(key))
			{
				fields.put(key, attribute.substring(eq + 1).trim());
			}
		}
	}

	public String getCommonName()
	{
		return fields.get("CN");
	}

	public String getOrganization()
	{
		return fields.get("O");
	}

	public String getOrganizaionalUnit()
	{
		return fields.get("OU");
	}

	public String getLocality()
	{
		return fields.get("L");
	}

	public String getState()
	{
		return fields.get("ST");
	}

	public String getCountry()
	{
		return fields.get("C");
	}
}
