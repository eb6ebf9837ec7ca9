/*
 * Generated by SampleCodegenTemplates from the model class Book, one field per attribute.
 */
package LibraryModel.Library;

public class Book {
	public BookCategory category;
	public void length;
}
