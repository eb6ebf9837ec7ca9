package com.syvilia.bridges.ea.example.codegen

import com.syvilia.bridges.ea.examples.runtime.codegen.EACodegen
import org.eclipse.uml2.uml.Class
import org.eclipse.uml2.uml.Property

/* XXX Without the tutorial (Help > Cheat Sheets... > SYVILIA EA-Bridge), try these steps:
 * 1. Open src-gen/LibraryModel/Library/Library.java: the build has generated it from the class Library of model/Library.eap.
 * 2. In genType below, return "List<" + property.type.name + ">" for multivalued properties and save: Library.java follows.
 * 3. Add an import of java.util.List below the package line of generate and save: every generated class has it.
 * */
/**
 * The code generation template of model/Library.eap. Whenever the model or this template changes,
 * the build runs every method annotated with @EACodegen on every model element of its parameter
 * type and writes the returned text to src-gen/<packages of the element>/<element name>.<value of
 * the annotation>.
 */
class SampleCodegenTemplates {

	@EACodegen("java")
	def generate(Class c) '''
		package «c.packageName»;

		public class «c.name» {
			«FOR a : c.ownedAttributes»
			«a.visibilityAsString» «a.genType» «a.name»;
			«ENDFOR»
		}
	'''

	def packageName(Class c) {
		c.nearestPackage.qualifiedName.replace("::", ".")
	}

	def visibilityAsString(Property property) {
		property.visibility.literal
	}

	def genType(Property property) {
		if (property.type == null)
			return "void"
		return property.type.name
	}
}
