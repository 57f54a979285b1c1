package com.welrotec.handsetdev.se.script;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.welrotec.handsetdev.se.core.ILogPatcher;

/*
The PatternMatcher class offers methods to check if two object s are identical or not 
but it offers a wildchar support ('*' and '?')
*/
public class ESIMPatchScriptCommandResponseMatcher
{
	public ILogPatcher logger = null;
	
	public ESIMPatchScriptCommandResponseMatcher()
	{}
	
	// isMatching() removes all spaces from both values before comparing them
	public boolean isMatching(final String valdata, final String valruledata)
	{
		// Returns false if either value is null. Case is ignored; '*' matches any run of word
		// characters and '?' exactly one, so rule "ab*" matches "abc_9" but not "ab-c".
		boolean match = false;
		
		if (valdata != null && valruledata != null)
		{
			final String valdatalower = valdata.replace(" ","").toLowerCase().trim();
			final String valrulelower = valruledata.replace(" ","").toLowerCase().trim();

			if ( valdatalower.compareToIgnoreCase(valrulelower) == 0 )
				match = true;
			else
			{
				// Adjacent wildcards collapse to one '*' first, so "a?*b" becomes "^a\w*b".
				final String regexp = "^"
				+valrulelower
				.replace("**", "*")
				.replace("?*", "*")
				.replace("*?", "*")
				.replace("{", "\\w{")
				.replace("*", "\\w*")
				.replace("?", "\\w")
				;
				final Pattern compiledRegularExpressionPattern = Pattern.compile(regexp);
				final Matcher matcher = compiledRegularExpressionPattern.matcher(valdatalower);
				match = matcher.matches();
			}
			
			{
				final String msg = String.format("isMatching('%s','%s') => %s", valdata, valruledata, match ? "Yes":"No");
				if(this.logger!=null)
					this.logger.write(2, msg);
			}
		}
		return match;
	}
}
