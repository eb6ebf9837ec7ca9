-- The schema of an EA repository on MariaDB/MySQL, run by MariaDBAccess.applySchema: the tables and
-- columns of core's template/empty.sql (the schema the bridge reads and writes) in the MySQL dialect:
-- COUNTER -> INT AUTO_INCREMENT, LONG -> INT, LONGVARCHAR(65535) -> MEDIUMTEXT, BLOB -> LONGBLOB,
-- [name] -> `name`, and `Partition` quoted (a reserved word of MariaDB). Statements end with a line
-- holding only ';' (MariaDBAccess sets that delimiter for this script).
-- The rows of an empty model are in EABase_1558_MySQL.sql.

CREATE TABLE usys_system (
  Property VARCHAR(255),
  `Value` VARCHAR(255)
)
;

CREATE TABLE t_package (
  Package_ID INT AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(255),
  Parent_ID INT,
  CreatedDate DATETIME,
  ModifiedDate DATETIME,
  Notes MEDIUMTEXT,
  ea_guid VARCHAR(255),
  IsControlled INT,
  Version VARCHAR(255),
  Protected INT,
  PkgOwner VARCHAR(255),
  UMLVersion VARCHAR(255),
  Namespace INT,
  TPos INT,
  PackageFlags VARCHAR(255)
)
;

CREATE TABLE t_object (
  Object_ID INT AUTO_INCREMENT PRIMARY KEY,
  Object_Type VARCHAR(255),
  Diagram_ID INT,
  Name VARCHAR(255),
  Alias VARCHAR(255),
  Author VARCHAR(255),
  Version VARCHAR(255),
  Note MEDIUMTEXT,
  Package_ID INT,
  Stereotype VARCHAR(255),
  NType INT,
  Complexity VARCHAR(255),
  Effort INT,
  Style MEDIUMTEXT,
  Backcolor INT,
  BorderStyle INT,
  BorderWidth INT,
  Fontcolor INT,
  Bordercolor INT,
  CreatedDate DATETIME,
  ModifiedDate DATETIME,
  Status VARCHAR(255),
  Abstract INT,
  Tagged INT,
  PDATA1 VARCHAR(255),
  PDATA2 MEDIUMTEXT,
  PDATA3 MEDIUMTEXT,
  PDATA4 MEDIUMTEXT,
  PDATA5 MEDIUMTEXT,
  Concurrency VARCHAR(255),
  Visibility VARCHAR(255),
  Cardinality VARCHAR(255),
  GenType VARCHAR(255),
  GenFile VARCHAR(255),
  GenOption MEDIUMTEXT,
  GenLinks MEDIUMTEXT,
  Classifier INT,
  ea_guid VARCHAR(255),
  ParentID INT,
  RunState MEDIUMTEXT,
  Classifier_guid VARCHAR(255),
  TPos INT,
  IsRoot INT,
  IsLeaf INT,
  IsSpec INT,
  IsActive INT,
  Multiplicity VARCHAR(255),
  Phase VARCHAR(255),
  Scope VARCHAR(255),
  StyleEx MEDIUMTEXT
)
;

CREATE TABLE t_objectproperties (
  PropertyID INT AUTO_INCREMENT PRIMARY KEY,
  Object_ID INT,
  Property VARCHAR(255),
  `Value` VARCHAR(255),
  Notes MEDIUMTEXT,
  ea_guid VARCHAR(255)
)
;

CREATE TABLE t_objectconstraint (
  Object_ID INT,
  `Constraint` VARCHAR(255),
  ConstraintType VARCHAR(255),
  Notes MEDIUMTEXT
)
;

CREATE TABLE t_objectrequires (
  ReqID INT AUTO_INCREMENT PRIMARY KEY,
  Object_ID INT,
  Requirement VARCHAR(255),
  ReqType VARCHAR(255),
  Status VARCHAR(255),
  Notes MEDIUMTEXT,
  Stability VARCHAR(255),
  Difficulty VARCHAR(255),
  Priority VARCHAR(255),
  LastUpdate DATETIME
)
;

CREATE TABLE t_attribute (
  ID INT AUTO_INCREMENT PRIMARY KEY,
  Object_ID INT,
  Name VARCHAR(255),
  Scope VARCHAR(255),
  Stereotype VARCHAR(255),
  Containment VARCHAR(255),
  IsStatic INT,
  IsCollection INT,
  IsOrdered INT,
  AllowDuplicates INT,
  LowerBound VARCHAR(255),
  UpperBound VARCHAR(255),
  Container VARCHAR(255),
  Notes MEDIUMTEXT,
  Derived INT,
  Pos INT,
  GenOption MEDIUMTEXT,
  Length VARCHAR(255),
  Const INT,
  Style VARCHAR(255),
  Classifier VARCHAR(255),
  `Default` MEDIUMTEXT,
  Type VARCHAR(255),
  ea_guid VARCHAR(255),
  StyleEx MEDIUMTEXT
)
;

CREATE TABLE t_attributetag (
  PropertyID INT AUTO_INCREMENT PRIMARY KEY,
  ElementID INT,
  Property VARCHAR(255),
  `VALUE` VARCHAR(255),
  NOTES MEDIUMTEXT,
  ea_guid VARCHAR(255)
)
;

CREATE TABLE t_attributeconstraints (
  Object_ID INT,
  `Constraint` VARCHAR(255),
  Type VARCHAR(255),
  Notes MEDIUMTEXT,
  ID INT
)
;

CREATE TABLE t_operation (
  OperationID INT AUTO_INCREMENT PRIMARY KEY,
  Object_ID INT,
  Name VARCHAR(255),
  Scope VARCHAR(255),
  Type VARCHAR(255),
  ReturnArray INT,
  Stereotype VARCHAR(255),
  IsStatic INT,
  Concurrency VARCHAR(255),
  Notes MEDIUMTEXT,
  Behaviour MEDIUMTEXT,
  Abstract INT,
  GenOption MEDIUMTEXT,
  Synchronized INT,
  Pos INT,
  Const INT,
  Style VARCHAR(255),
  Pure INT,
  Throws VARCHAR(255),
  Classifier VARCHAR(255),
  Code MEDIUMTEXT,
  IsRoot INT,
  IsLeaf INT,
  IsQuery INT,
  ea_guid VARCHAR(255),
  StyleEx MEDIUMTEXT
)
;

CREATE TABLE t_operationparams (
  OperationID INT,
  Name VARCHAR(255),
  Type VARCHAR(255),
  `Default` MEDIUMTEXT,
  Notes MEDIUMTEXT,
  Pos INT,
  Const INT,
  Style VARCHAR(255),
  Kind VARCHAR(255),
  Classifier VARCHAR(255),
  ea_guid VARCHAR(255),
  StyleEx MEDIUMTEXT
)
;

CREATE TABLE t_operationtag (
  PropertyID INT AUTO_INCREMENT PRIMARY KEY,
  ElementID INT,
  Property VARCHAR(255),
  `VALUE` VARCHAR(255),
  NOTES MEDIUMTEXT,
  ea_guid VARCHAR(255)
)
;

CREATE TABLE t_operationpres (
  OperationID INT,
  PreCondition VARCHAR(255),
  Type VARCHAR(255),
  Notes MEDIUMTEXT
)
;

CREATE TABLE t_operationposts (
  OperationID INT,
  PostCondition VARCHAR(255),
  Type VARCHAR(255),
  Notes MEDIUMTEXT
)
;

CREATE TABLE t_connector (
  Connector_ID INT AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(255),
  Direction VARCHAR(255),
  Notes MEDIUMTEXT,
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
  SourceRoleNote MEDIUMTEXT,
  SourceContainment VARCHAR(255),
  SourceIsAggregate INT,
  SourceIsOrdered INT,
  SourceQualifier VARCHAR(255),
  DestRole VARCHAR(255),
  DestRoleType VARCHAR(255),
  DestRoleNote MEDIUMTEXT,
  DestContainment VARCHAR(255),
  DestIsAggregate INT,
  DestIsOrdered INT,
  DestQualifier VARCHAR(255),
  Start_Object_ID INT,
  End_Object_ID INT,
  Stereotype VARCHAR(255),
  PDATA1 MEDIUMTEXT,
  PDATA2 MEDIUMTEXT,
  PDATA3 MEDIUMTEXT,
  PDATA4 MEDIUMTEXT,
  PDATA5 MEDIUMTEXT,
  DiagramID INT,
  SeqNo INT,
  SourceIsNavigable INT,
  DestIsNavigable INT,
  IsRoot INT,
  IsLeaf INT,
  IsSpec INT,
  IsSignal INT,
  SourceChangeable VARCHAR(255),
  DestChangeable VARCHAR(255),
  SourceTS VARCHAR(255),
  DestTS VARCHAR(255),
  SourceConstraint VARCHAR(255),
  DestConstraint VARCHAR(255),
  SourceStereotype VARCHAR(255),
  DestStereotype VARCHAR(255),
  SourceStyle MEDIUMTEXT,
  DestStyle MEDIUMTEXT,
  StyleEx MEDIUMTEXT,
  ea_guid VARCHAR(255)
)
;

CREATE TABLE t_connectortag (
  PropertyID INT AUTO_INCREMENT PRIMARY KEY,
  ElementID INT,
  Property VARCHAR(255),
  `VALUE` VARCHAR(255),
  NOTES MEDIUMTEXT,
  ea_guid VARCHAR(255)
)
;

CREATE TABLE t_connectorconstraint (
  ConnectorID INT,
  `Constraint` VARCHAR(255),
  ConstraintType VARCHAR(255),
  Notes MEDIUMTEXT
)
;

CREATE TABLE t_taggedvalue (
  PropertyID VARCHAR(255),
  ElementID VARCHAR(255),
  BaseClass VARCHAR(255),
  TagValue VARCHAR(255),
  Notes MEDIUMTEXT
)
;

CREATE TABLE t_xref (
  XrefID VARCHAR(255),
  Name VARCHAR(255),
  Type VARCHAR(255),
  Visibility VARCHAR(255),
  Namespace VARCHAR(255),
  Requirement VARCHAR(255),
  `Constraint` VARCHAR(255),
  Behavior VARCHAR(255),
  `Partition` VARCHAR(255),
  Description MEDIUMTEXT,
  Client VARCHAR(255),
  Supplier VARCHAR(255),
  Link VARCHAR(255)
)
;

CREATE TABLE t_diagram (
  Diagram_ID INT AUTO_INCREMENT PRIMARY KEY,
  Package_ID INT,
  ParentID INT,
  Diagram_Type VARCHAR(255),
  Name VARCHAR(255),
  Version VARCHAR(255),
  Author VARCHAR(255),
  ShowDetails INT,
  Notes MEDIUMTEXT,
  Stereotype VARCHAR(255),
  AttPub INT,
  AttPri INT,
  AttPro INT,
  Orientation VARCHAR(255),
  cx INT,
  cy INT,
  Scale INT,
  CreatedDate DATETIME,
  ModifiedDate DATETIME,
  HTMLPath VARCHAR(255),
  ShowForeign INT,
  ShowBorder INT,
  ShowPackageContents INT,
  PDATA MEDIUMTEXT,
  Swimlanes MEDIUMTEXT,
  StyleEx MEDIUMTEXT,
  ea_guid VARCHAR(255),
  TPos INT
)
;

CREATE TABLE t_diagramobjects (
  Instance_ID INT AUTO_INCREMENT PRIMARY KEY,
  Diagram_ID INT,
  Object_ID INT,
  RectTop INT,
  RectLeft INT,
  RectRight INT,
  RectBottom INT,
  Sequence INT,
  ObjectStyle MEDIUMTEXT
)
;

CREATE TABLE t_diagramlinks (
  Instance_ID INT AUTO_INCREMENT PRIMARY KEY,
  DiagramID INT,
  ConnectorID INT,
  Geometry MEDIUMTEXT,
  Style MEDIUMTEXT,
  Hidden INT,
  Path MEDIUMTEXT
)
;

CREATE TABLE t_stereotypes (
  Stereotype VARCHAR(255),
  AppliesTo VARCHAR(255),
  Description MEDIUMTEXT,
  ea_guid VARCHAR(255)
)
;

CREATE TABLE t_datatypes (
  DatatypeID INT AUTO_INCREMENT PRIMARY KEY,
  Type VARCHAR(255),
  ProductName VARCHAR(255),
  DataType VARCHAR(255),
  Size INT,
  MaxLen INT,
  MaxPrec INT,
  MaxScale INT,
  DefaultLen INT,
  DefaultPrec INT,
  DefaultScale INT,
  `User` INT,
  GenericType VARCHAR(255)
)
;

CREATE TABLE t_connectortypes (
  Connector_Type VARCHAR(255),
  Description VARCHAR(255)
)
;

CREATE TABLE t_objecttypes (
  Object_Type VARCHAR(255),
  Description VARCHAR(255)
)
;

CREATE TABLE t_trxtypes (
  Description VARCHAR(255),
  Notes MEDIUMTEXT
)
;

CREATE TABLE t_document (
  DocName VARCHAR(255),
  ElementType VARCHAR(255),
  BinContent LONGBLOB,
  Author VARCHAR(255)
)
;
