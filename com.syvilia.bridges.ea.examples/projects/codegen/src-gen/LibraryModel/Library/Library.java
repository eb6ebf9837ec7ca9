/*
 * Generated by SampleCodegenTemplates from the model class Library, one field per attribute.
 */
package LibraryModel.Library;

public class Library {
	public Media media;
}
