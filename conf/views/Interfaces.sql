SELECT nObjectId AS Object_Id, strName AS Interface, strStatus AS Status FROM tblObject WHERE strType = 'Interface' ORDER BY nObjectId
