package com.syvilia.bridges.ea.example.codegen;

import com.google.common.base.Objects;
import com.syvilia.bridges.ea.examples.runtime.codegen.EACodegen;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.xtend2.lib.StringConcatenation;

/**
 * The code generation template of model/Library.eap. Whenever the model or this template changes,
 * the build runs every method annotated with @EACodegen on every model element of its parameter
 * type and writes the returned text to src-gen/<packages of the element>/<element name>.<value of
 * the annotation>.
 */
@SuppressWarnings("all")
public class SampleCodegenTemplates {
  @EACodegen("java")
  public CharSequence generate(final org.eclipse.uml2.uml.Class c) {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("package ");
    String _packageName = this.packageName(c);
    _builder.append(_packageName);
    _builder.append(";");
    _builder.newLineIfNotEmpty();
    _builder.newLine();
    _builder.append("public class ");
    String _name = c.getName();
    _builder.append(_name);
    _builder.append(" {");
    _builder.newLineIfNotEmpty();
    {
      EList<Property> _ownedAttributes = c.getOwnedAttributes();
      for(final Property a : _ownedAttributes) {
        _builder.append("\t");
        String _visibilityAsString = this.visibilityAsString(a);
        _builder.append(_visibilityAsString, "\t");
        _builder.append(" ");
        String _genType = this.genType(a);
        _builder.append(_genType, "\t");
        _builder.append(" ");
        String _name_1 = a.getName();
        _builder.append(_name_1, "\t");
        _builder.append(";");
        _builder.newLineIfNotEmpty();
      }
    }
    _builder.append("}");
    _builder.newLine();
    return _builder;
  }

  public String packageName(final org.eclipse.uml2.uml.Class c) {
    return c.getNearestPackage().getQualifiedName().replace("::", ".");
  }

  public String visibilityAsString(final Property property) {
    return property.getVisibility().getLiteral();
  }

  public String genType(final Property property) {
    Type _type = property.getType();
    boolean _equals = Objects.equal(_type, null);
    if (_equals) {
      return "void";
    }
    return property.getType().getName();
  }
}
