-- The empty EA model that new model files are copied from (template/empty.eap): the tables and
-- columns that the bridge reads and writes, and the rows an empty model holds.
-- Written in the Access SQL of the Access driver (UCanAccess): COUNTER is an auto-numbered key,
-- LONG a 32-bit integer, LONGVARCHAR(65535) a memo. SQLite reads the same script with COUNTER
-- taken as INTEGER (its auto-numbered key).
-- Statements end with ';' at the end of a line; lines starting with '--' are comments.
-- empty.eap is made from this script by the main method of
-- com.syvilia.bridges.ea.core.internal.resource.TestDatabases (src/test/java, see its comment).

CREATE TABLE usys_system (
  Property VARCHAR(255),
  [Value] VARCHAR(255)
);

CREATE TABLE t_package (
  Package_ID COUNTER PRIMARY KEY,
  Name VARCHAR(255),
  Parent_ID LONG,
  CreatedDate DATETIME,
  ModifiedDate DATETIME,
  Notes LONGVARCHAR(65535),
  ea_guid VARCHAR(255),
  IsControlled LONG,
  Version VARCHAR(255),
  Protected LONG,
  PkgOwner VARCHAR(255),
  UMLVersion VARCHAR(255),
  Namespace LONG,
  TPos LONG,
  PackageFlags VARCHAR(255)
);

CREATE TABLE t_object (
  Object_ID COUNTER PRIMARY KEY,
  Object_Type VARCHAR(255),
  Diagram_ID LONG,
  Name VARCHAR(255),
  Alias VARCHAR(255),
  Author VARCHAR(255),
  Version VARCHAR(255),
  Note LONGVARCHAR(65535),
  Package_ID LONG,
  Stereotype VARCHAR(255),
  NType LONG,
  Complexity VARCHAR(255),
  Effort LONG,
  Style LONGVARCHAR(65535),
  Backcolor LONG,
  BorderStyle LONG,
  BorderWidth LONG,
  Fontcolor LONG,
  Bordercolor LONG,
  CreatedDate DATETIME,
  ModifiedDate DATETIME,
  Status VARCHAR(255),
  Abstract LONG,
  Tagged LONG,
  PDATA1 VARCHAR(255),
  PDATA2 LONGVARCHAR(65535),
  PDATA3 LONGVARCHAR(65535),
  PDATA4 LONGVARCHAR(65535),
  PDATA5 LONGVARCHAR(65535),
  Concurrency VARCHAR(255),
  Visibility VARCHAR(255),
  Cardinality VARCHAR(255),
  GenType VARCHAR(255),
  GenFile VARCHAR(255),
  GenOption LONGVARCHAR(65535),
  GenLinks LONGVARCHAR(65535),
  Classifier LONG,
  ea_guid VARCHAR(255),
  ParentID LONG,
  RunState LONGVARCHAR(65535),
  Classifier_guid VARCHAR(255),
  TPos LONG,
  IsRoot LONG,
  IsLeaf LONG,
  IsSpec LONG,
  IsActive LONG,
  Multiplicity VARCHAR(255),
  Phase VARCHAR(255),
  Scope VARCHAR(255),
  StyleEx LONGVARCHAR(65535)
);

CREATE TABLE t_objectproperties (
  PropertyID COUNTER PRIMARY KEY,
  Object_ID LONG,
  Property VARCHAR(255),
  [Value] VARCHAR(255),
  Notes LONGVARCHAR(65535),
  ea_guid VARCHAR(255)
);

CREATE TABLE t_objectconstraint (
  Object_ID LONG,
  [Constraint] VARCHAR(255),
  ConstraintType VARCHAR(255),
  Notes LONGVARCHAR(65535)
);

CREATE TABLE t_objectrequires (
  ReqID COUNTER PRIMARY KEY,
  Object_ID LONG,
  Requirement VARCHAR(255),
  ReqType VARCHAR(255),
  Status VARCHAR(255),
  Notes LONGVARCHAR(65535),
  Stability VARCHAR(255),
  Difficulty VARCHAR(255),
  Priority VARCHAR(255),
  LastUpdate DATETIME
);

CREATE TABLE t_attribute (
  ID COUNTER PRIMARY KEY,
  Object_ID LONG,
  Name VARCHAR(255),
  Scope VARCHAR(255),
  Stereotype VARCHAR(255),
  Containment VARCHAR(255),
  IsStatic LONG,
  IsCollection LONG,
  IsOrdered LONG,
  AllowDuplicates LONG,
  LowerBound VARCHAR(255),
  UpperBound VARCHAR(255),
  Container VARCHAR(255),
  Notes LONGVARCHAR(65535),
  Derived LONG,
  Pos LONG,
  GenOption LONGVARCHAR(65535),
  Length VARCHAR(255),
  Const LONG,
  Style VARCHAR(255),
  Classifier VARCHAR(255),
  [Default] LONGVARCHAR(65535),
  Type VARCHAR(255),
  ea_guid VARCHAR(255),
  StyleEx LONGVARCHAR(65535)
);

CREATE TABLE t_attributetag (
  PropertyID COUNTER PRIMARY KEY,
  ElementID LONG,
  Property VARCHAR(255),
  [VALUE] VARCHAR(255),
  NOTES LONGVARCHAR(65535),
  ea_guid VARCHAR(255)
);

CREATE TABLE t_attributeconstraints (
  Object_ID LONG,
  [Constraint] VARCHAR(255),
  Type VARCHAR(255),
  Notes LONGVARCHAR(65535),
  ID LONG
);

CREATE TABLE t_operation (
  OperationID COUNTER PRIMARY KEY,
  Object_ID LONG,
  Name VARCHAR(255),
  Scope VARCHAR(255),
  Type VARCHAR(255),
  ReturnArray LONG,
  Stereotype VARCHAR(255),
  IsStatic LONG,
  Concurrency VARCHAR(255),
  Notes LONGVARCHAR(65535),
  Behaviour LONGVARCHAR(65535),
  Abstract LONG,
  GenOption LONGVARCHAR(65535),
  Synchronized LONG,
  Pos LONG,
  Const LONG,
  Style VARCHAR(255),
  Pure LONG,
  Throws VARCHAR(255),
  Classifier VARCHAR(255),
  Code LONGVARCHAR(65535),
  IsRoot LONG,
  IsLeaf LONG,
  IsQuery LONG,
  ea_guid VARCHAR(255),
  StyleEx LONGVARCHAR(65535)
);

CREATE TABLE t_operationparams (
  OperationID LONG,
  Name VARCHAR(255),
  Type VARCHAR(255),
  [Default] LONGVARCHAR(65535),
  Notes LONGVARCHAR(65535),
  Pos LONG,
  Const LONG,
  Style VARCHAR(255),
  Kind VARCHAR(255),
  Classifier VARCHAR(255),
  ea_guid VARCHAR(255),
  StyleEx LONGVARCHAR(65535)
);

CREATE TABLE t_operationtag (
  PropertyID COUNTER PRIMARY KEY,
  ElementID LONG,
  Property VARCHAR(255),
  [VALUE] VARCHAR(255),
  NOTES LONGVARCHAR(65535),
  ea_guid VARCHAR(255)
);

CREATE TABLE t_operationpres (
  OperationID LONG,
  PreCondition VARCHAR(255),
  Type VARCHAR(255),
  Notes LONGVARCHAR(65535)
);

CREATE TABLE t_operationposts (
  OperationID LONG,
  PostCondition VARCHAR(255),
  Type VARCHAR(255),
  Notes LONGVARCHAR(65535)
);

CREATE TABLE t_connector (
  Connector_ID COUNTER PRIMARY KEY,
  Name VARCHAR(255),
  Direction VARCHAR(255),
  Notes LONGVARCHAR(65535),
  Connector_Type VARCHAR(255),
  SubType VARCHAR(255),
  SourceCard VARCHAR(255),
  SourceAccess VARCHAR(255),
  SourceElement VARCHAR(255),
  DestCard VARCHAR(255),
  DestAccess VARCHAR(255),
  DestElement VARCHAR(255),
  SourceRole VARCHAR(255),
  SourceRoleType VARCHAR(255),
  SourceRoleNote LONGVARCHAR(65535),
  SourceContainment VARCHAR(255),
  SourceIsAggregate LONG,
  SourceIsOrdered LONG,
  SourceQualifier VARCHAR(255),
  DestRole VARCHAR(255),
  DestRoleType VARCHAR(255),
  DestRoleNote LONGVARCHAR(65535),
  DestContainment VARCHAR(255),
  DestIsAggregate LONG,
  DestIsOrdered LONG,
  DestQualifier VARCHAR(255),
  Start_Object_ID LONG,
  End_Object_ID LONG,
  Stereotype VARCHAR(255),
  PDATA1 LONGVARCHAR(65535),
  PDATA2 LONGVARCHAR(65535),
  PDATA3 LONGVARCHAR(65535),
  PDATA4 LONGVARCHAR(65535),
  PDATA5 LONGVARCHAR(65535),
  DiagramID LONG,
  SeqNo LONG,
  SourceIsNavigable LONG,
  DestIsNavigable LONG,
  IsRoot LONG,
  IsLeaf LONG,
  IsSpec LONG,
  IsSignal LONG,
  SourceChangeable VARCHAR(255),
  DestChangeable VARCHAR(255),
  SourceTS VARCHAR(255),
  DestTS VARCHAR(255),
  SourceConstraint VARCHAR(255),
  DestConstraint VARCHAR(255),
  SourceStereotype VARCHAR(255),
  DestStereotype VARCHAR(255),
  SourceStyle LONGVARCHAR(65535),
  DestStyle LONGVARCHAR(65535),
  StyleEx LONGVARCHAR(65535),
  ea_guid VARCHAR(255)
);

CREATE TABLE t_connectortag (
  PropertyID COUNTER PRIMARY KEY,
  ElementID LONG,
  Property VARCHAR(255),
  [VALUE] VARCHAR(255),
  NOTES LONGVARCHAR(65535),
  ea_guid VARCHAR(255)
);

CREATE TABLE t_connectorconstraint (
  ConnectorID LONG,
  [Constraint] VARCHAR(255),
  ConstraintType VARCHAR(255),
  Notes LONGVARCHAR(65535)
);

CREATE TABLE t_taggedvalue (
  PropertyID VARCHAR(255),
  ElementID VARCHAR(255),
  BaseClass VARCHAR(255),
  TagValue VARCHAR(255),
  Notes LONGVARCHAR(65535)
);

CREATE TABLE t_xref (
  XrefID VARCHAR(255),
  Name VARCHAR(255),
  Type VARCHAR(255),
  Visibility VARCHAR(255),
  Namespace VARCHAR(255),
  Requirement VARCHAR(255),
  [Constraint] VARCHAR(255),
  Behavior VARCHAR(255),
  Partition VARCHAR(255),
  Description LONGVARCHAR(65535),
  Client VARCHAR(255),
  Supplier VARCHAR(255),
  Link VARCHAR(255)
);

CREATE TABLE t_diagram (
  Diagram_ID COUNTER PRIMARY KEY,
  Package_ID LONG,
  ParentID LONG,
  Diagram_Type VARCHAR(255),
  Name VARCHAR(255),
  Version VARCHAR(255),
  Author VARCHAR(255),
  ShowDetails LONG,
  Notes LONGVARCHAR(65535),
  Stereotype VARCHAR(255),
  AttPub LONG,
  AttPri LONG,
  AttPro LONG,
  Orientation VARCHAR(255),
  cx LONG,
  cy LONG,
  Scale LONG,
  CreatedDate DATETIME,
  ModifiedDate DATETIME,
  HTMLPath VARCHAR(255),
  ShowForeign LONG,
  ShowBorder LONG,
  ShowPackageContents LONG,
  PDATA LONGVARCHAR(65535),
  Swimlanes LONGVARCHAR(65535),
  StyleEx LONGVARCHAR(65535),
  ea_guid VARCHAR(255),
  TPos LONG
);

CREATE TABLE t_diagramobjects (
  Instance_ID COUNTER PRIMARY KEY,
  Diagram_ID LONG,
  Object_ID LONG,
  RectTop LONG,
  RectLeft LONG,
  RectRight LONG,
  RectBottom LONG,
  Sequence LONG,
  ObjectStyle LONGVARCHAR(65535)
);

CREATE TABLE t_diagramlinks (
  Instance_ID COUNTER PRIMARY KEY,
  DiagramID LONG,
  ConnectorID LONG,
  Geometry LONGVARCHAR(65535),
  Style LONGVARCHAR(65535),
  Hidden LONG,
  Path LONGVARCHAR(65535)
);

CREATE TABLE t_stereotypes (
  Stereotype VARCHAR(255),
  AppliesTo VARCHAR(255),
  Description LONGVARCHAR(65535),
  ea_guid VARCHAR(255)
);

CREATE TABLE t_datatypes (
  DatatypeID COUNTER PRIMARY KEY,
  Type VARCHAR(255),
  ProductName VARCHAR(255),
  DataType VARCHAR(255),
  Size LONG,
  MaxLen LONG,
  MaxPrec LONG,
  MaxScale LONG,
  DefaultLen LONG,
  DefaultPrec LONG,
  DefaultScale LONG,
  [User] LONG,
  GenericType VARCHAR(255)
);

CREATE TABLE t_connectortypes (
  Connector_Type VARCHAR(255),
  Description VARCHAR(255)
);

CREATE TABLE t_objecttypes (
  Object_Type VARCHAR(255),
  Description VARCHAR(255)
);

CREATE TABLE t_trxtypes (
  Description VARCHAR(255),
  Notes LONGVARCHAR(65535)
);

CREATE TABLE t_document (
  DocName VARCHAR(255),
  ElementType VARCHAR(255),
  BinContent BLOB,
  Author VARCHAR(255)
);

INSERT INTO usys_system (Property, [Value]) VALUES ('Version', '4.01');

INSERT INTO t_package (Name, Parent_ID, ea_guid, TPos, PackageFlags, CreatedDate, ModifiedDate)
  VALUES ('Model', 0, '{2E0D0C5B-6F0A-4C55-9D6B-3B1A1E7C4F10}', 0, 'isModel=1;', '2024-01-01 00:00:00', '2024-01-01 00:00:00');
