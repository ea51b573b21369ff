/* crypt [%CcUserManager2CryptCodeVersion%] */
[%CcUserManager2CryptCode%]
var paUmText = {
  title: '[%js:UserManagement%]',
  addUser: '[%js:AddUser%]',
  deleteGroup: '[%js:DeleteGroup%]',
  saveUserChanges: '[%js:SaveUserChanges%]'
};
