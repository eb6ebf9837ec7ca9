-- The rows of an empty EA model on MariaDB/MySQL, run by MariaDBAccess.initBaseModel after
-- EASchema_1558_MySQL.sql: those of core's template/empty.sql. Statements end with ';' at the end of a line.

INSERT INTO usys_system (Property, `Value`) VALUES ('Version', '4.01');

INSERT INTO t_package (Name, Parent_ID, ea_guid, TPos, PackageFlags, CreatedDate, ModifiedDate)
  VALUES ('Model', 0, '{2E0D0C5B-6F0A-4C55-9D6B-3B1A1E7C4F10}', 0, 'isModel=1;', '2024-01-01 00:00:00', '2024-01-01 00:00:00');
