/*
 * Collects the literals that the cheat-sheet steps share: workspace project names,
 * project-relative file paths, editor and extension IDs, image names, search anchors, the text to
 * insert into the codegen template, and dialog texts. The codegen actions find a file by project
 * name plus path, then locate an anchor term in it and insert text after it or replace text.
 * Anchors and inserted snippets must therefore match the template content character for character,
 * tabs and line breaks included. The *_FILE_NAME values are also compared with editor tab labels
 * to find the open editors.
 */
package com.syvilia.bridges.ea.examples.doc;

import java.util.regex.Pattern;

public interface CheatSheetConstants
{
	String VALIDATION_EXAMPLE_PROJECT_NAME = "SYVILIA EA-Bridge Live Validation Example Project";
	String CODEGEN_EXAMPLE_PROJECT_NAME = "SYVILIA EA-Bridge Live Codegen Example Project";

	String PLUGIN_ID = "com.syvilia.bridges.ea.examples.doc";
	/**
	 * ID passed to EModelService.findElements to list every open editor part; the actions then
	 * tell the editors apart by label.
	 */
	String EDITOR_PART_ID = "org.eclipse.e4.ui.compatibility.editor";
	
	/**
	 * Folder inside the plugin bundle that image names are resolved against, e.g. "images/" +
	 * "ValidationExample_ProblemsTab.png".
	 */
	String IMAGE_PATH = "images/";
	String VALIDATION_LIBRARY_IN_EA_FILE_NAME = "ValidationExample_LibraryInEA.png";
	String VALIDATION_SELECTION_TAB_FILE_NAME = "ValidationExample_SelectionTab.png";
	String VALIDATION_PROBLEMS_TAB_FILE_NAME = "ValidationExample_ProblemsTab.png";
	
	String WIZARD_EXTENSION_POINT_ID = "org.eclipse.ui.newWizards";
	String LIVE_VALIDATION_WIZARD_EXTENSION_ID = "com.syvilia.bridges.ea.examples.newValidationProjectWizard";
	String LIVE_CODEGEN_WIZARD_EXTENSION_ID = "com.syvilia.bridges.ea.examples.newCodegenProjectWizard";

	String UML_EDITOR_ID = "com.syvilia.bridges.ea.uml.ui.editor.EAUMLEditorID";

	String CLASS_ELEMENT_ABSTRACT_MEDIA = "AbstractMedia";
	String CLASS_ELEMENT_BOOK_CATEGORY = "BookCategory";
	String CLASS_ELEMENT_LIBRARY = "Library";
	String PROPERTY_ELEMENT_CATEGORY = "category";
	String PROPERTY_ELEMENT_LENGTH = "length";
	String PROPERTY_ELEMENT_MEDIA = "media";
	
	String DB_KEY = "Name";
	String DB_OLD_VALUE = "BookCategory";
	String DB_NEW_VALUE = "Category";
	
	String LIBRARY_MODEL_PATH = "model/Library.eap";

	Pattern REMOVE_XXX_PATTERN = Pattern.compile(".*(?:XXX|\\* \\d\\.|\\* \\*/).*");
	
	String DIAGNOSTIC_MARKER_TYPE = "com.syvilia.bridges.ea.examples.runtime.validation.diagnostic";
	String VALIDATION_RULE_FILE_NAME = "SampleValidationRules.java";
	/**
	 * Built from the file-name constant, so the name and the path cannot drift apart.
	 */
	String VALIDAITON_RULE_FILE_PATH = "src/com/syvilia/bridges/ea/example/validation/" + VALIDATION_RULE_FILE_NAME;
	String OLD_SEVERITY_SEARCH_TERM = "(severity = Severity.warning)";
	String NEW_SEVERITY_SEARCH_TERM = "(severity = Severity.error)";
	String QUICKFIX_SEARCH_TERM = "fixRenameAbstractClass";
	
	String GENERATED_CLASS_DEF_LIBRARY = "class Library";
	String GENERATED_CLASS_NAME_LIBRARY = "Library";
	String GENERATE_CLASSES_SEARCH_TERM = "def generate(Class c)";
	/**
	 * Anchor for the import insertion: the new text goes right after this line's closing
	 * semicolon.
	 */
	String PACKAGE_DECLARATION = "package «c.packageName»;";
	/**
	 * Used three ways: as the inserted text, as the presence check that skips a rerun, and as the
	 * target that the conditional-import step replaces. All three must stay identical.
	 */
	String LIST_IMPORT_STATEMENT = "\n\n\t\timport java.util.List;";
	/**
	 * Template IF/ENDIF block that emits the List import only when the class has an attribute with
	 * a type that is multivalued. It replaces LIST_IMPORT_STATEMENT verbatim.
	 */
	String DYNAMICAL_LIST_IMPORT_STATEMENT =
			"«IF !c.ownedAttributes.filter[type != null && multivalued].empty»\n" + 
			"\n" + 
			"\t\t\timport java.util.List;" + "\n" + 
			"\t\t«ENDIF»";
	String FIELD_GENERATION_DEF = "def genType(Property property)";
	String GENERATE_LISTS_SEARCH_TERM = "return \"void\"";
	/**
	 * Inserted right after GENERATE_LISTS_SEARCH_TERM. Its presence in the template also makes the
	 * fields-to-lists step skip a rerun.
	 */
	String GENERATE_LISTS_IMPLEMENTATION =
				"\n\t\tif (property.multivalued)" + "\n" + 
				"\t\t\treturn \"List<\" + property.type.name + \">\"";
	
	String OLD_PLAIN_FIELD = "public Media media;";
	/**
	 * Highlighted in the regenerated Library.java to show the effect of the list branch.
	 */
	String NEW_LIST_FIELD = "List<Media>";
	String MEDIA_TYPE = "Media";
	String FIELD_DECLARATION = "«a.visibilityAsString» «a.genType» «a.name»;";
	String LIBRARY_JAVA_FILE_NAME = "Library.java";
	String LIBRARY_JAVA_FILE_PATH = "src-gen/LibraryModel/Library/" + LIBRARY_JAVA_FILE_NAME;
	String BOOK_JAVA_FILE_NAME = "Book.java";
	String BOOK_JAVA_FILE_PATH = "src-gen/LibraryModel/Library/" + BOOK_JAVA_FILE_NAME;
	String CODEGEN_TEMPLATE_FILE_NAME = "SampleCodegenTemplates.xtend";
	String CODEGEN_TEMPLATE_FILE_PATH = "src/com/syvilia/bridges/ea/example/codegen/" + CODEGEN_TEMPLATE_FILE_NAME;
	
	
	String EA_NO_CLASS_DEF_ERROR_TITLE = "Unable to open Enterprise Architect";
	String EA_NO_CLASS_DEF_ERROR_MESSAGE = "SYVILIA EA-Bridge was not able to start Enterprise Architect.\n"
			+ "Enterprise Architect must be installed for this operation to succeed.";

	String UNABLE_TO_MODIFY_EDITOR_CONTENT_TITLE = "Unable to reveal solution";
	String UNABLE_TO_MODIFY_EDITOR_CONTENT_MESSAGE =  "Unfortunately, it is not possible to automatically reveal the solution due to relevant modifications in the file.\n\n"
			+ "To rerun this operation, please undo your changes, then go back to the appropriate step in this tutorial and click on 'Click to redo'.";
}
