-- The example model of both example projects (projects/validation/model/Library.eap and
-- projects/codegen/model/Library.eap), run after core's template/empty.sql on its empty model:
-- model LibraryModel with package Library, in it the classes Library (media: Media [0..*]),
-- abstract Media (title: String) and Book (a Media; category: BookCategory, length without a type)
-- and the enumeration BookCategory (Novel, Poetry, Reference).
-- The keys count from 1 as the empty tables make them: package Library is Package_ID 2 (the root
-- is 1); objects: package Library 1, Library 2, Media 3, Book 4, BookCategory 5.
-- Written in the same SQL as template/empty.sql; the Library.eap files are made from both scripts
-- by the main method of com.syvilia.bridges.ea.examples.internal.LibraryRepository (src/test/java).

UPDATE t_package SET Name = 'LibraryModel' WHERE Package_ID = 1;

INSERT INTO t_package (Name, Parent_ID, ea_guid, TPos) VALUES ('Library', 1, '{5C1B0A00-0001-4E00-9A00-000000000001}', 0);
INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, PDATA1, ea_guid, Scope, TPos)
  VALUES ('Package', 'Library', 1, 0, '2', '{5C1B0A00-0001-4E00-9A00-000000000001}', 'Public', 0);

INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid, Scope, Abstract, TPos, GenType)
  VALUES ('Class', 'Library', 2, 0, '{5C1B0A00-0002-4E00-9A00-000000000002}', 'Public', 0, 0, '<none>');
INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid, Scope, Abstract, TPos, GenType)
  VALUES ('Class', 'Media', 2, 0, '{5C1B0A00-0003-4E00-9A00-000000000003}', 'Public', 1, 1, '<none>');
INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid, Scope, Abstract, TPos, GenType)
  VALUES ('Class', 'Book', 2, 0, '{5C1B0A00-0004-4E00-9A00-000000000004}', 'Public', 0, 2, '<none>');
INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid, Scope, Abstract, TPos, GenType)
  VALUES ('Enumeration', 'BookCategory', 2, 0, '{5C1B0A00-0005-4E00-9A00-000000000005}', 'Public', 0, 3, '<none>');

INSERT INTO t_attribute (Object_ID, Name, Scope, Type, Classifier, Pos, LowerBound, UpperBound, IsStatic, IsOrdered, AllowDuplicates, Const, Derived, Containment, ea_guid)
  VALUES (2, 'media', 'Public', 'Media', '3', 0, '0', '*', 0, 0, 0, 0, 0, 'Not Specified', '{5C1B0A00-0011-4E00-9A00-000000000011}');
INSERT INTO t_attribute (Object_ID, Name, Scope, Type, Classifier, Pos, LowerBound, UpperBound, IsStatic, IsOrdered, AllowDuplicates, Const, Derived, Containment, ea_guid)
  VALUES (3, 'title', 'Public', 'String', '0', 0, '1', '1', 0, 0, 0, 0, 0, 'Not Specified', '{5C1B0A00-0012-4E00-9A00-000000000012}');
INSERT INTO t_attribute (Object_ID, Name, Scope, Type, Classifier, Pos, LowerBound, UpperBound, IsStatic, IsOrdered, AllowDuplicates, Const, Derived, Containment, ea_guid)
  VALUES (4, 'category', 'Public', 'BookCategory', '5', 0, '1', '1', 0, 0, 0, 0, 0, 'Not Specified', '{5C1B0A00-0013-4E00-9A00-000000000013}');
INSERT INTO t_attribute (Object_ID, Name, Scope, Type, Classifier, Pos, LowerBound, UpperBound, IsStatic, IsOrdered, AllowDuplicates, Const, Derived, Containment, ea_guid)
  VALUES (4, 'length', 'Public', NULL, '0', 1, '1', '1', 0, 0, 0, 0, 0, 'Not Specified', '{5C1B0A00-0014-4E00-9A00-000000000014}');
INSERT INTO t_attribute (Object_ID, Name, Scope, Pos, StyleEx, ea_guid)
  VALUES (5, 'Novel', 'Public', 0, 'IsLiteral=1;', '{5C1B0A00-0015-4E00-9A00-000000000015}');
INSERT INTO t_attribute (Object_ID, Name, Scope, Pos, StyleEx, ea_guid)
  VALUES (5, 'Poetry', 'Public', 1, 'IsLiteral=1;', '{5C1B0A00-0016-4E00-9A00-000000000016}');
INSERT INTO t_attribute (Object_ID, Name, Scope, Pos, StyleEx, ea_guid)
  VALUES (5, 'Reference', 'Public', 2, 'IsLiteral=1;', '{5C1B0A00-0017-4E00-9A00-000000000017}');

INSERT INTO t_connector (Connector_Type, Start_Object_ID, End_Object_ID, Direction, ea_guid)
  VALUES ('Generalization', 4, 3, 'Source -> Destination', '{5C1B0A00-0021-4E00-9A00-000000000021}');
