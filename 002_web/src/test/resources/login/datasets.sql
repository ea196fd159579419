-- Test and sample data of the data-set jobs (/loadSetting, /loadSettingNew, /loadSettingOne, /dataSetInfo):
-- a data-set view whose Content is its gzip-compressed definition held one char per byte (the chars U+0000-U+00FF,
-- written here as UCS-2), and data-set settings of user lgUser (solution demo), of group lgGroup (solution lgapp,
-- with lgUser as member) and of all users (no solution). Load: mysql -uroot -pDB_PASSWORD gongqi < datasets.sql
-- The definition: {"dataSetName":"lg订单","queryTable":{"table":"demo.DemoOrder","fields":["OrderNo","Customer","Amount"]},"dataColumn":{"columnsArray":[{"classAlias":"DefaultColumnItem","id":"RecId"},{"classAlias":"FieldColumnItem","id":"OrderNo","label":"订单号"},{"classAlias":"FieldColumnItem","id":"Amount","label":"金额"}]}}
DELETE FROM dravedor_tool_datasetDesign_DataSetView WHERE DataSetName = 'lg订单';
INSERT INTO dravedor_tool_datasetDesign_DataSetView (DataSetName, Content) VALUES ('lg订单', CONVERT(UNHEX('001F008B00080000000000000000000000020003008D008F00BF000A00C20040000C008700DF0025007300F1000100BA0095008A00D00045004100DD00C4002100F600A200140072003D00BC003F008300C800CD004E0022000E008E002E007D00000057009F004800D000B7003000B6008200A0008B00CB001100BE00FC00EE004B00B200050085001E002700E4008700A80009005200E000D500FD00D200DC00F6002700480060001D00C8006E00A600B8006000E1005B00F0005D0001008A00B400E900F500E50019005900450056006200CB008A005800390048006700D0009200A100110096000700E7008D006E00DB0099003600A100F60030008F0049003B00290037001C007400FD00120096006D00E50032006B0071002300BF00050030003A00970071008500220083003E002D003100B000EF00E200850027002D00AA004A00490063004C006500A100200026005F00F900C1006B008B00DF00F40067002500C6000500B1009000EE00BC00DB00E100FA00B700E3007D00C1004700F100D8001D001F00CD001900E2003C00C6002700E900D500190021003F000100000000') USING ucs2));
DELETE FROM SysDataSetSetting WHERE SysDataSetSettingId LIKE 'LGS%';
INSERT INTO SysDataSetSetting (SysDataSetSettingId, SolutionId, DataSetName) VALUES ('LGS1', 'demo', 'lg用户'), ('LGS2', 'lgapp', 'lg组'), ('LGS3', '', 'lg全员');
DELETE FROM SysDataSetSettingUser WHERE SysDataSetSettingId LIKE 'LGS%';
INSERT INTO SysDataSetSettingUser (SysDataSetSettingId, UserId, UserGroupId, IsAllUser) VALUES ('LGS1', 'lgUser', '', 0), ('LGS2', '', 'lgGroup', 0), ('LGS3', '', '', 1);
DELETE FROM SysUserGroupRelation WHERE UserGroupId = 'lgGroup';
INSERT INTO SysUserGroupRelation (UserGroupId, UserId) VALUES ('lgGroup', 'lgUser');
