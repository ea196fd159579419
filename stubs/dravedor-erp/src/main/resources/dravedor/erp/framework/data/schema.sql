-- Stand-in for the Dravedor ERP platform: its system tables, created in the data area when missing.
-- Table name = GOT table name, columns = field names, RecId = record key.
CREATE TABLE IF NOT EXISTS SysUserGroup (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  UserGroupId VARCHAR(50) DEFAULT '',
  UserGroupName VARCHAR(100) DEFAULT '',
  KEY IX_UserGroupId (UserGroupId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SysUserGroupRelation (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  UserGroupId VARCHAR(50) DEFAULT '',
  UserId VARCHAR(50) DEFAULT '',
  KEY IX_UserId (UserId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SysUserGroupAuthority (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  UserGroupId VARCHAR(50) DEFAULT '',
  AuthorityNodeType INT NOT NULL DEFAULT 0,
  AuthorityModuleId VARCHAR(200) DEFAULT '',
  AuthorityMenuItemId VARCHAR(200) DEFAULT '',
  AuthorityFormItemId VARCHAR(200) DEFAULT '',
  AuthorityType_Delete BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Edit BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Export BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_New BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Query BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Save BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Visible BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Attachment BIGINT NOT NULL DEFAULT 0,
  KEY IX_UserGroupId (UserGroupId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SysUserAuthority (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  UserId VARCHAR(50) DEFAULT '',
  AuthorityNodeType INT NOT NULL DEFAULT 0,
  AuthorityModuleId VARCHAR(200) DEFAULT '',
  AuthorityMenuItemId VARCHAR(200) DEFAULT '',
  AuthorityFormItemId VARCHAR(200) DEFAULT '',
  AuthorityType_Delete BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Edit BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Export BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_New BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Query BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Save BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Visible BOOLEAN NOT NULL DEFAULT 0,
  AuthorityType_Attachment BIGINT NOT NULL DEFAULT 0,
  KEY IX_UserId (UserId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SysDataSetSetting (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SysDataSetSettingId VARCHAR(50) DEFAULT '',
  SolutionId VARCHAR(100) DEFAULT '',
  DataSetName VARCHAR(100) DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SysDataSetSettingUser (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SysDataSetSettingId VARCHAR(50) DEFAULT '',
  UserId VARCHAR(50) DEFAULT '',
  UserGroupId VARCHAR(50) DEFAULT '',
  IsAllUser BOOLEAN NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SysMessageRead (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SysMessageId VARCHAR(50) DEFAULT '',
  UserId VARCHAR(50) DEFAULT '',
  Readed BOOLEAN NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Content: the data-set definition, compressed; the text holds one character per byte (ISO-8859-1)
CREATE TABLE IF NOT EXISTS dravedor_tool_datasetDesign_DataSetView (
  RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  DataSetName VARCHAR(100) DEFAULT '',
  Content LONGTEXT
) DEFAULT CHARSET=utf8mb4;
