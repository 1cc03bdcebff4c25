CREATE TABLE IF NOT EXISTS tblObject (nObjectId INTEGER PRIMARY KEY AUTOINCREMENT, strType TEXT, strName TEXT, strIpAddr TEXT, nParentObjectId INTEGER, nIfIndex INTEGER, nOperStatus INTEGER, strStatus TEXT, nUpdateTime INTEGER);
CREATE TABLE IF NOT EXISTS tblIpsToDiscover (strIpAddr TEXT, strAdditionalCommunity TEXT);
CREATE TABLE IF NOT EXISTS tblJob (nJobId INTEGER PRIMARY KEY AUTOINCREMENT, strSource TEXT, nTime INTEGER, strName TEXT, strCommandLine TEXT, strMessage TEXT, nSchedulerId INTEGER, strStatus TEXT);
