/*
 * Generated by SampleCodegenTemplates from the model class Media, one field per attribute.
 */
package LibraryModel.Library;

public class Media {
	public String title;
}
