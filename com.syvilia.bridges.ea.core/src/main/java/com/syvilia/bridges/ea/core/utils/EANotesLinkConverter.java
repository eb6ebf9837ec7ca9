/*
 * Rewrites HTML note text by handing each anchor whose href begins with "$" to a converter chosen
 * by the href's prefix. convertLinks scans the text, cuts out each such href and its anchor text,
 * and passes them to convertLink. convertLink strips the matched prefix constant and calls one
 * protected method per link type. As shown, every type method returns just the anchor text, except
 * the web site method, which builds a real anchor through buildLink; subclasses can override the
 * protected methods to render other types. The class holds only constants, so calls share no
 * state.
 */
package com.syvilia.bridges.ea.core.utils;

import java.net.URI;

public class EANotesLinkConverter {

	public static final String LINK_START_TAG_PREFIX = "<a href=\"";
	public static final String EA_PREFIX_SIGN = "$";
	/**
	 * The exact marker convertLinks searches for; anchors whose href does not start with "$" right
	 * after the quote are copied through unchanged.
	 */
	public static final String EA_LINK_START_TAG_PREFIX = LINK_START_TAG_PREFIX + EA_PREFIX_SIGN;
	public static final String LINK_START_TAG_SUFFIX = "\">";
	public static final String LINK_END_TAG = "</a>";
	
	public static final String ATTRIBUTE_OR_OPERATION_PREFIX = EA_PREFIX_SIGN + "feature://";
	public static final String BROWSE_FOR_FILE_PREFIX = EA_PREFIX_SIGN + "path=";
	public static final String DIAGRAM_PREFIX = EA_PREFIX_SIGN + "diagram://";
	public static final String DIAGRAM_IMAGE_PREFIX = EA_PREFIX_SIGN + "diagramimg://";
	public static final String EA_COMAMND_PREFIX = EA_PREFIX_SIGN + "uicmd=";
	public static final String ELEMENT_PREFIX = EA_PREFIX_SIGN + "element://";
	public static final String ELEMENT_IMAGE_PREFIX = EA_PREFIX_SIGN + "elementimg://";
	public static final String HELP_PREFIX = EA_PREFIX_SIGN + "help://";
	public static final String IMAGE_MANAGER_PREFIX = EA_PREFIX_SIGN + "imageman://";
	public static final String LEARNING_CENTER_PREFIX = EA_PREFIX_SIGN + "learning://";
	public static final String MATRIX_PREFIX = EA_PREFIX_SIGN + "matrix://";
	public static final String PACKAGE_PREFIX = EA_PREFIX_SIGN + "package://";
	public static final String SEARCH_PREFIX = EA_PREFIX_SIGN + "search://";
	public static final String TEAM_REVIEW_PREFIX = EA_PREFIX_SIGN + "forum://";
	public static final String WEB_SITE_PREFIX = EA_PREFIX_SIGN + "inet://";
	
	public static final String HTTP_PROTOCOL = "http://";
	
	public String convertLinks(final String src) {
		String result = null;		

		if (src != null) 
		{
			final StringBuffer sb = new StringBuffer();
			int linkStartIndex = 0;
			int linkStartTagStartIndex;
			// Each pass copies the plain text before the next marker, then moves linkStartIndex
			// past what it consumed, so the next search starts after the handled anchor.
			while ((linkStartTagStartIndex = src.indexOf(EA_LINK_START_TAG_PREFIX, linkStartIndex)) >= 0)
			{
				sb.append(src.substring(linkStartIndex, linkStartTagStartIndex));
			
				// linkStartIndex briefly holds the position of the "\">" that closes the opening
				// tag, or -1 if there is none.
				linkStartIndex = src.indexOf(LINK_START_TAG_SUFFIX, linkStartTagStartIndex + EA_LINK_START_TAG_PREFIX.length());
				int modifiedLinkStartIndex = linkStartIndex;
	
				// Any match lies after the marker, so a found index is always greater than zero
				// and this test only separates found from -1.
				if (linkStartIndex > 0) 
				{
					// The substring starts after `<a href="`, not after the marker, so href keeps
					// the leading "$" that the prefix constants in convertLink include.
					final String href = src.substring(linkStartTagStartIndex + LINK_START_TAG_PREFIX.length(), linkStartIndex);				
					
					final int linkEndTagIndex = src.indexOf(LINK_END_TAG, linkStartIndex);
					// Without a closing "</a>" the text is null; handlers that return the text
					// then yield null, which convertLink replaces with "".
					final String text = linkEndTagIndex > 0 ? src.substring(linkStartIndex + LINK_START_TAG_SUFFIX.length(), linkEndTagIndex) : null;
					
					sb.append(convertLink(href, text));
	
					// Resumes after "</a>", or, with no end tag, just after "\">" so the rest of
					// the input is copied as plain text.
					modifiedLinkStartIndex = linkEndTagIndex > 0 ? linkEndTagIndex + LINK_END_TAG.length() : linkStartIndex + LINK_START_TAG_SUFFIX.length();
				}
				else 
				{
					// No closing "\">" was found: scanning resumes right after the marker, and the
					// marker itself is not copied to the output.
					modifiedLinkStartIndex = linkStartTagStartIndex + EA_LINK_START_TAG_PREFIX.length();
				}

				linkStartIndex = modifiedLinkStartIndex;
			}

			// Copies the tail after the last handled anchor; with no markers at all this is the
			// whole input.
			sb.append(src.substring(linkStartIndex));
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Each branch removes its prefix so handlers receive only the part after it; hrefs matching no
	 * prefix go unchanged to convertUnsupportedEALink.
	 */
	protected String convertLink(final String href, final String text) {
		String result = null;
		
		if (href.startsWith(ATTRIBUTE_OR_OPERATION_PREFIX)) {
			final String prefixedHref = href.substring(ATTRIBUTE_OR_OPERATION_PREFIX.length());
			result = convertAttributeOrOperationLink(prefixedHref, text);
		}
		else if (href.startsWith(BROWSE_FOR_FILE_PREFIX)) {
			final String prefixedHref = href.substring(BROWSE_FOR_FILE_PREFIX.length());
			result = convertBrowseFileLink(prefixedHref, text);
		}
		else if (href.startsWith(DIAGRAM_PREFIX)) {
			final String prefixedHref = href.substring(DIAGRAM_PREFIX.length());
			result = convertDiagramLink(prefixedHref, text);
		}
		else if (href.startsWith(DIAGRAM_IMAGE_PREFIX)) {
			final String prefixedHref = href.substring(DIAGRAM_IMAGE_PREFIX.length());
			result = convertDiagramImageLink(prefixedHref, text);
		}
		else if (href.startsWith(EA_COMAMND_PREFIX)) {
			final String prefixedHref = href.substring(EA_COMAMND_PREFIX.length());
			result = convertEACommandLink(prefixedHref, text);
		}
		else if (href.startsWith(ELEMENT_PREFIX)) {
			final String prefixedHref = href.substring(ELEMENT_PREFIX.length());
			result = convertElementLink(prefixedHref, text);
		}
		else if (href.startsWith(ELEMENT_IMAGE_PREFIX)) {
			final String prefixedHref = href.substring(ELEMENT_IMAGE_PREFIX.length());
			result = convertElementImageLink(prefixedHref, text);
		}
		else if (href.startsWith(HELP_PREFIX)) {
			final String prefixedHref = href.substring(HELP_PREFIX.length());
			result = convertHelpLink(prefixedHref, text);
		}
		else if (href.startsWith(IMAGE_MANAGER_PREFIX)) {
			final String prefixedHref = href.substring(IMAGE_MANAGER_PREFIX.length());
			result = convertImageManagerLink(prefixedHref, text);
		}
		else if (href.startsWith(LEARNING_CENTER_PREFIX)) {
			final String prefixedHref = href.substring(LEARNING_CENTER_PREFIX.length());
			result = convertLearningCenterLink(prefixedHref, text);
		}
		else if (href.startsWith(MATRIX_PREFIX)) {
			final String prefixedHref = href.substring(MATRIX_PREFIX.length());
			result = convertMatrixLink(prefixedHref, text);
		}
		else if (href.startsWith(PACKAGE_PREFIX)) {
			final String prefixedHref = href.substring(PACKAGE_PREFIX.length());
			result = convertPackageLink(prefixedHref, text);
		}
		else if (href.startsWith(SEARCH_PREFIX)) {
			final String prefixedHref = href.substring(SEARCH_PREFIX.length());
			result = convertSearchLink(prefixedHref, text);
		}
		else if (href.startsWith(TEAM_REVIEW_PREFIX)) {
			final String prefixedHref = href.substring(TEAM_REVIEW_PREFIX.length());
			result = convertTeamReviewLink(prefixedHref, text);
		}
		else if (href.startsWith(WEB_SITE_PREFIX)) {
			final String prefixedHref = href.substring(WEB_SITE_PREFIX.length());
			result = convertWebSiteLink(prefixedHref, text);
		}
		else {
			result = convertUnsupportedEALink(href, text);
		}

		// StringBuffer.append would write the word "null" for a null string, so a null handler
		// result becomes empty output instead.
		if (result == null) {
			result = "";
		}
		
		return result;
	}

	/**
	 * Returns the anchor text and drops the href; this and the other type methods below are
	 * override points for subclasses.
	 */
	protected String convertAttributeOrOperationLink(String href, final String text) {
		// href has to be a $feature:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertBrowseFileLink(final String href, final String text) {
		// href has to be a $path compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertDiagramLink(final String href, final String text) {
		// href has to be a $diagram:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertDiagramImageLink(final String href, final String text) {
		// href has to be a $diagramimg:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertEACommandLink(final String href, final String text) {
		// href has to be a $uicmd compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertElementLink(final String href, final String text) {
		// href has to be a $element:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertElementImageLink(final String href, final String text) {
		// href has to be a $elementimg:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertHelpLink(final String href, final String text) {
		// href has to be a $help:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertImageManagerLink(final String href, final String text) {
		// href has to be a $imageman:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertLearningCenterLink(final String href, final String text) {
		// href has to be a $learning:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertMatrixLink(final String href, final String text) {
		// href has to be a $matrix:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertPackageLink(final String href, final String text) {
		// href has to be a $package:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertSearchLink(final String href, final String text) {
		// href has to be a $search:// compatible string without prefix
		String result = text;

		return result;
	}

	protected String convertTeamReviewLink(final String href, final String text) {
		// href has to be a $forum:// compatible string without prefix
		String result = text;

		return result;
	}

	/**
	 * Either returns a rebuilt anchor or falls back to the plain anchor text.
	 */
	protected String convertWebSiteLink(final String href, final String text) {
		// href has to be a $inet:// compatible string without prefix
		String result = text;

		// A null or empty href skips link building and returns the text alone.
		if ((href != null) && !href.isEmpty()) {
			try {
				// check for protocol:
				final URI uri = new URI(href);
				final String scheme = uri.getScheme();
				// An href with a scheme such as "https:" or "mailto:" is kept as is; "host/page"
				// has none and becomes HTTP_PROTOCOL + "host/page".
				if ((scheme != null) && !scheme.isEmpty()) {
					// use existing protocol
					result = buildLink(href, text);
				}
				else {
					// use default protocol
					result = buildLink(HTTP_PROTOCOL + href, text);
				}
			}
			catch (Exception e) {
				// use the description as fallback if an exception occurred
				result = text;
			}
		}

		return result;
	}

	/**
	 * The href is ignored and only the anchor text is kept, so unknown link types lose their
	 * target.
	 */
	protected String convertUnsupportedEALink(final String href, String text) {
		// href has to be unmodified 
		return text;
	}

	/**
	 * A null text gives an anchor with an empty body; a null or empty href returns the text with
	 * no tag around it.
	 */
	protected String buildLink(String href, String text) {
		if (text == null) {
			text = "";
		}
		
		String result = text;
		
		if ((href != null) && !href.isEmpty()) {
			result = new StringBuilder().append(LINK_START_TAG_PREFIX).append(href).append(LINK_START_TAG_SUFFIX).append(text).append(LINK_END_TAG).toString();				
		}
		
		return result;
	}
}
