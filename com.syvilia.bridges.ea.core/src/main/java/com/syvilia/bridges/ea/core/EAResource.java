package com.syvilia.bridges.ea.core;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Interface of an Enterprise Architect Model.
 * This model is a single file with file extension
 * 'eap' or 'eapx' which contains all information of an
 * Enterprise Architect model. An instance of this
 * class represents a possible Java/EMF-based in-memory
 * representation loaded from the file or an empty model
 * instance to represent in a file.
 *
 */
public interface EAResource extends Resource{
	/**
	 * Both extensions name the same single-file EA model format.
	 */
	final static String FILE_EXTENSION = "eap";
	final static String FILE_EXTENSION_EAPX = "eapx";
	/**
	 * Unmodifiable, so adding an extension means changing these constants.
	 */
	final static List<String> FILE_EXTENSIONS =
			Collections.unmodifiableList(Arrays.asList(FILE_EXTENSION,FILE_EXTENSION_EAPX));
	/**
	 * Identifier for the Eclipse preferences node
	 * of this bridge.
	 */
	final static String EA_PREFERENCES_NODE = "com.syvilia.bridges.ea.core";
	
	/**
	 * If set to {@link Boolean#TRUE} the underlying Access-Database (MDB)
	 * is loaded in read-only mode.<br/>
	 * Default: TRUE.
	 */
	final static String OPTION_READONLY = "OPTION_READONLY";
	/**
	 * Resources open read-only unless a load option sets this to false.
	 */
	final static Boolean OPTION_READONLY_DEFAULT = Boolean.TRUE;
	
	/**
	 * Username for connecting to MDB.<br/>
	 * Default: null
	 */
	final static String OPTION_USERNAME = "OPTION_USERNAME";
	/**
	 * Null means no user name is passed when connecting.
	 */
	final static String OPTION_USERNAME_DEFAULT = null;

	/**
	 * Password for connecting to MDB.<br/>
	 * Default: null
	 */
	final static String OPTION_PASSWORD = "OPTION_PASSWORD";
	/**
	 * Null means no password is passed when connecting.
	 */
	final static String OPTION_PASSWORD_DEFAULT = null;
	
	/**
	 * If a IProgressMonitor is specified the loading/saving progress is
	 * shown in the monitor.<br/>
	 * Default: no progress monitor assigned.
	 */
	final static String OPTION_PROGRESS_MONITOR = "PROGRESS_MONITOR";
	
	/**
	 * Allows to specify which driver should be used to connect
	 * to the MDB file located by the URI of the resource.
	 */
	final static String OPTION_DB_DRIVER = "DB_DRIVER";
	
	/**
	 * Property to set a {@link IGuidProvider}. If not set the one
	 * with highest priority is choosen. The provider must be 
	 * compatible to the GUID's contined in the MDB.
	 */
	final static String OPTION_GUID_PROVIDER = "GUID_PROVIDER";
	
	/**
	 * Determines if the value of the tagged value is also
	 * exported as a separate note.
	 */
	final static String OPTION_TAGGED_VALUE_NOTES = "TAGGED_VALUE_NOTES";
	/**
	 * Unlike the other defaults, this one is a primitive boolean, so it cannot be null.
	 */
	final static boolean OPTION_TAGGED_VALUE_NOTES_DEFAULT = true;
	
	/**
	 * Determines if duplicate tagged value keys should be reduced to 1 or if all should be added.
	 * Default: FALSE
	 */
	final static String OPTION_DUPLICATE_TAGGED_VALUE_KEYS = "DUPLICATE_TAGGED_VALUE_KEYS";
	/**
	 * By default, duplicate tagged value keys are reduced to a single entry.
	 */
	final static Boolean OPTION_DUPLICATE_TAGGED_VALUE_KEYS_DEFAULT = Boolean.FALSE;
		
	
	/**
	 * Option key for the factory which is used to create the content elements for the resource.
	 */
	final static String EA_CONTENT_FACTORY = "EA_CONTENT_FACTORY";
	
	/**
	 * The identifier of the {@link #EA_CONTENT_FACTORY} ContentFactory extension point.
	 */
	final static String EA_CONTENT_FACTORY_EXTENSION_ID =
			"com.syvilia.bridges.ea.core.contentFactory";
	
	/**
	 * The identifier of the java resource adapter extension point
	 * which can be used to contribute adapters and factories
	 * for newly created resources.
	 */
	final static String EA_RESOURCE_ADAPTER_EXTENSION_ID =
			"com.syvilia.bridges.ea.core.resourceAdapter";
	
	/**
	 * The id of the extension-point which can be used to
	 * plugin a particular IGuidProvider implementation.
	 */
	final static String GUID_PROVIDER_EXTENSION_ID =
			"com.syvilia.bridges.ea.core.guidProvider";
	/**
	 * This must stay equal to IEALanguages.EXTENSION_POINT_ID, which holds the same identifier.
	 */
	final static String EA_LANGUAGES_EXTENSION_ID =
			"com.syvilia.bridges.ea.core.eaLanguages";
	
	/**
	 * If true the load/save process is aborted immediately if an error is
	 * detected and no further processing is done.
	 */
	final static String OPTION_ABORT_ON_FIRST_ERROR = "OPTION_ABORT_ON_FIRST_ERROR";
	/**
	 * By default, processing continues after an error so that all problems are collected.
	 */
	final static Boolean OPTION_ABORT_ON_FIRST_ERROR_DEFAULT = Boolean.FALSE;
	
	/**
	 * If set to true (not default) all errors that occour during processing
	 * of the resource are reported to the java error log.
	 * Default: false
	 */
	final static String OPTION_REPORT_TO_ERROR_LOG = "OPTION_REPORT_TO_ERROR_LOG";
	/**
	 * Errors are not written to the error log unless this option is enabled.
	 */
	final static Boolean OPTION_REPORT_TO_ERROR_LOG_DEFAULT = Boolean.FALSE;
	
	/**
	 * If set to true (the default) all errors that occour during processing
	 * of the resource are reported as marker on the resource underlying.
	 * Default: true
	 */
	final static String OPTION_REPORT_AS_RESOURCE_MARKERS = "OPTION_REPORT_AS_RESOURCE_MARKERS";
	/**
	 * Errors become markers on the underlying resource unless this option is disabled.
	 */
	final static Boolean OPTION_REPORT_AS_RESOURCE_MARKERS_DEFAULT = Boolean.TRUE;

	/**
	 * When attempting to reload the EAResource is only reloaded if the content hash has changed.
	 */
	final static String OPTION_RELOAD_ONLY_ON_HASH_CHANGE = "OPTION_RELOAD_ONLY_ON_HASH_CHANGE";
	/**
	 * By default, a reload happens even when the content hash is unchanged.
	 */
	final static Boolean OPTION_RELOAD_ONLY_ON_HASH_CHANGE_DEFAULT = Boolean.FALSE;

	/**
	 * The identifier of the Marker reported as the result of a load error.
	 */
	final static String EA_ERROR_MARKER_TYPE = "com.syvilia.bridges.ea.core.loaderror";

	/**
	 * The tagged value namespace identifier.
	 */
	final static String TAG_URI = "http://com.syvilia.bridges.ea.uml/TaggedValue";

	/**
	 * The tagged value note namespace identifier
	 */
	final static String TAG_NOTE_URI =
			"http://com.syvilia.bridges.ea.uml/TaggedValueNotes";
	
	/**
	 * Source of the annotation holding EA specific key/values,
	 * {@value #EA_SPECIFICS_SOURCE}.
	 */
	final static String EA_SPECIFICS_SOURCE = "http://com.syvilia.bridges.ea.uml/EA-specifics";
	
	/**
	 * Pattern to read out an ID based URI-fragment.
	 * It consists of a Package-Id, the Element-Type {@link EAObjectType} and the
	 * object-type dependent ID.
	 */
	final static Pattern URI_FRAGMENT_PATTERN_ID =
			Pattern.compile("([a-zA-Z0-9\\.]+)_(" +
						EAObjectType.PACKAGE+"|"+
						EAObjectType.ATTRIBUTE+"|"+
						EAObjectType.OPERATION+"|"+
						EAObjectType.ELEMENT+"|"+
						EAObjectType.CONNECTOR+")_"+
						"(\\-?[0-9]+)");
	/**
	 * Braces may appear literally or percent-encoded, as in "{AB-12}" or "%7BAB-12%7D". The groups
	 * are non-capturing, so embedding this pattern in URI_FRAGMENT_PATTERN_GUID leaves group 2 as
	 * the whole GUID.
	 */
	final static Pattern PATTERN_GUID = Pattern.compile("(?:\\{|%7B)[_a-zA-Z0-9\\-]+(?:\\}|%7D)");
	
	/**
	 * Pattern to read out a GUID based URI-fragment.
	 * It consists of an Id and the GUID.
	 */
	final static Pattern URI_FRAGMENT_PATTERN_GUID =
			Pattern.compile("([a-zA-Z0-9\\.]+)_(" +PATTERN_GUID.pattern()+")");
	
	/**
	 * Sets the URI of the resource.
	 * @param uri
	 */
	void setURI(URI uri);

	/**
	 * Provides the default load options.
	 * @return The default load options to load the resource.
	 */
	Map<Object,Object> getDefaultLoadOptions();
	
	/**
	 * Provides the default save options.
	 * @return The default save options to save the resource.
	 */
	Map<Object,Object> getDefaultSaveOptions();
	
	/**
	 * Determine if the underlying EA model is readonly.
	 * @return true if this EAModel cannot be written.
	 */
	boolean isReadonly();
}
