/*
 * Tests the user management on a new temporary home for each test: BeforeEach sets up the program
 * properties and status, each test starts a UserManager the way the program does, and AfterEach
 * shuts down its CcUser2Manager and clears the singletons. The tests cover creating, reading,
 * updating and deleting groups and users; logon with a plain password and with a password the
 * client encrypted; users whose password is disabled; permissions, including wildcards and
 * negative permissions; access tokens; clearing the cache; reloading after a restart; and stored
 * IP addresses. Several tests shut down and start a second manager on the same home to check what
 * was written to disk.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.picapport.TestPhotoHome;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.exceptions.CcUser2AuthenticationException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user management as the program starts it (PicApport.initUserServices): a UserManager on the
 * users folder of a new home folder, which creates the default groups admins, family and guests
 * and the users admin, picapport and guest (password = user id).
 */
class UserManagerTest {

	@TempDir
	File home;

	/**
	 * Set by each test so that AfterEach can shut it down; a restart replaces it with the new
	 * manager.
	 */
	private UserManager um;

	@BeforeEach
	void startProperties() throws Exception {
		// The properties are built on the temporary home with the GUI turned off; the new
		// PicApportStatus is not kept, and stop clears its singletons.
		new PicApportProperties().init(home, new File(home, "picapport.properties"), new String[] { "-pgui.enabled=false" });
		new PicApportStatus();
	}

	@AfterEach
	void stop() throws Exception {
		// The finally block resets the global instance and the singletons even if shutdown throws,
		// so the next test does not see this test's state.
		try {
			if (um != null) {
				um.getCcum().shutdown();
			}
		} finally {
			UserManager.setGlobalInstance(null);
			TestPhotoHome.clearSingletons(PicApportProperties.class);
			TestPhotoHome.clearSingletons(PicApportStatus.class);
		}
	}

	/** As PicApport.initUserServices. */
	private UserManager startUserManager() throws Exception {
		UserManager manager = new UserManager();
		// The global instance is set before init, as in the program's start.
		UserManager.setGlobalInstance(manager);
		// The users folder lies inside the temporary home, so each test starts with an empty store
		// and the default groups and users are created again.
		manager.init(PicApportProperties.getInstance().getFileInPicApportHome(UserManager.DIRECTORY_USERS));
		return manager;
	}


	/** As the page does: RSA PKCS#1 v1.5 over marker and UTF-8 text with the session's public key (hex), Base64. */
	private static String encryptLikeBrowser(String text, CcUser2ClientCryptKeyPair keyPair) throws Exception {
		// Builds the public key from the key pair's hex modulus and exponent, encrypts the text
		// behind one marker with PKCS#1 v1.5, and puts a second marker in front of the Base64
		// cipher text; authenticateUser with the key pair has to accept this form.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(keyPair.getPublicModulus(), 16), new BigInteger(keyPair.getPublicExponent(), 16)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return "\t$wQ" + Base64.getEncoder().encodeToString(rsa.doFinal(("\t$xQ" + text).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Turns role objects into their ids so that membership can be compared as strings.
	 */
	private static List<String> roleIds(List<CcUser2RoleDAO> roles) {
		List<String> ids = new ArrayList<String>();
		for (CcUser2RoleDAO r : roles) {
			ids.add(r.getId());
		}
		return ids;
	}

	@Test
	void groupAndUserAreCreatedReadUpdatedAndDeleted() throws Exception {
		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();

		ccum.createRole("editors", "Editors", "Edit photos", true);
		ccum.createRole("viewers", "Viewers", "View photos", true);
		ccum.createUser("editors", "bob", "Bob", "Bob's account", "bobpw", true);
		ccum.assignUser("bob", "viewers");

		CcUser2UserDAO bob = ccum.getUser("bob");
		assertEquals("Bob", bob.getName());
		assertEquals("Bob's account", bob.getDescription());
		assertTrue(ccum.isMemberOf("bob", "viewers"));
		// containsAll is used because the user belongs to both the group given at creation and the
		// one assigned later.
		assertTrue(roleIds(ccum.getAllRolesAsList("bob")).containsAll(Arrays.asList("editors", "viewers")));
		assertTrue(ccum.getRole("editors").getMembers().contains("bob"));

		bob.setName("Robert");
		bob.setAttribute(UserManager.ATTR_DEFAULT_DESIGN, "dark");
		// Changes to the object take effect only through updateUser and updateRole, and reading
		// them back checks that they were kept.
		ccum.updateUser(bob);
		CcUser2RoleDAO editors = ccum.getRole("editors");
		editors.setDescription("Edit all photos");
		ccum.updateRole(editors);
		assertEquals("Robert", ccum.getUser("bob").getName());
		assertEquals("dark", ccum.getUser("bob").getAttribute(UserManager.ATTR_DEFAULT_DESIGN));
		assertEquals("Edit all photos", ccum.getRole("editors").getDescription());

		// Deleting through the UserManager removes the user, the group and the user's folder in
		// the users directory.
		um.deleteUser("bob");
		um.deleteRole("editors");
		assertFalse(ccum.hasUser("bob"));
		assertFalse(ccum.hasRole("editors"));
		assertThrows(CcUser2InvalidIdException.class, () -> ccum.getUser("bob"));
		assertFalse(new File(ccum.getUsersDirectory(), "bob").exists());
	}

	@Test
	void logonPlainAndClientEncryptedWrongPasswordRefused() throws Exception {
		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();

		assertEquals("admin", ccum.authenticateUser("admin", "admin").getUser().getId());

		// A fresh key pair; the encrypted password must differ from the plain one and still log
		// on.
		CcUser2ClientCryptKeyPair keyPair = ccum.createCryptKeyPair();
		String encrypted = encryptLikeBrowser("admin", keyPair);
		assertNotEquals("admin", encrypted);
		assertEquals("admin", ccum.authenticateUser("admin", encrypted, keyPair).getUser().getId());

		assertThrows(CcUser2AuthenticationException.class, () -> ccum.authenticateUser("admin", "guest"));
		// A wrong password is refused in both the plain and the encrypted form.
		assertThrows(CcUser2AuthenticationException.class,
				() -> ccum.authenticateUser("admin", encryptLikeBrowser("guest", keyPair), keyPair));
	}

	@Test
	void userWithoutPasswordCannotLogOnByPassword() throws Exception {
		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();
		// as UserManager.createUserForShare: an active user whose password is disabled
		um.createSharedLinksGroup();
		// Created with no password and inactive, then activated separately, so the user is active
		// while its password stays disabled.
		CcUser2UserDAO share = ccum.createUser(UserManager.SYSTEM_ID_GROUP_SHAREDLINKS, ccum.getUniqueId("lnk", "", 6), "Shared", "", false);
		share.setActive(true);
		ccum.updateUser(share);
		String id = share.getId();
		assertTrue(ccum.getUser(id).isPasswordDisabled());
		assertTrue(ccum.getUser(id).isActive());

		CcUser2ClientCryptKeyPair keyPair = ccum.createCryptKeyPair();
		// With the password disabled, neither a null password nor an empty one logs on.
		assertThrows(CcUser2AuthenticationException.class, () -> ccum.authenticateUser(id, null, keyPair));
		assertThrows(CcUser2AuthenticationException.class, () -> ccum.authenticateUser(id, "", keyPair));
	}

	@Test
	void permissionsFollowFromTheGroupsOfTheUser() throws Exception {
		um = startUserManager();
		// The checker is taken before the user joins the admins group.
		CcUser2PermissionChecker guest = um.getCcum().authenticateUser("guest", "guest");

		assertTrue(guest.hasPermission(Permission.PAP_FEATURE_SEARCH.getId()));
		assertFalse(guest.hasPermission(Permission.PAP_ADMIN_USER.getId()));
		assertTrue(um.hasPermission("guest", Permission.PAP_FEATURE_SEARCH));
		assertFalse(um.hasPermission("guest", Permission.PAP_ADMIN_USER));

		um.getCcum().assignUser("guest", "admins");
		// The checker taken earlier sees the new group's permission too, so membership is
		// evaluated when asked rather than fixed at logon.
		assertTrue(guest.hasPermission(Permission.PAP_ADMIN_USER.getId()));
		assertTrue(um.hasPermission("guest", Permission.PAP_ADMIN_USER));
	}

	@Test
	void wildcardGrantsAndNegativePermissionOfAGroupTakesAway() throws Exception {
		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();
		ccum.createRole("features", "Features", "", true);
		// The wildcard grants every permission under pap:feature, such as the map, but none under
		// pap:admin.
		ccum.setPermissions("features", new String[] { "pap:feature:*" });
		ccum.createUser("features", "carol", "Carol", "", "carolpw", true);

		assertTrue(um.hasPermission("carol", Permission.PAP_FEATURE_MAP));
		assertFalse(um.hasPermission("carol", Permission.PAP_ADMIN_USER));

		ccum.createRole("users", "User admins", "", true);
		// The comma list grants both the user and the group right, and the negative permission of
		// the same group then takes the group right away again.
		ccum.setPermissions("users", new String[] { "pap:admin:user,group" });
		ccum.setNegativePermissions("users", new String[] { "pap:admin:group" });
		ccum.assignUser("carol", "users");
		assertTrue(um.hasPermission("carol", Permission.PAP_ADMIN_USER));
		assertFalse(um.hasPermission("carol", Permission.PAP_ADMIN_GROUP));
	}

	@Test
	void accessTokenIsCreatedUsedForLogonAndDeleted() throws Exception {
		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();

		// The token does not contain the user id and is bound to its type: the same token is
		// refused for the share type.
		String token = ccum.createAccessToken("guest", UserManager.ACCESS_TOKEN_ID_USER);
		assertNotNull(token);
		assertFalse(token.contains("guest"));
		assertEquals("guest", ccum.authenticateUserWithAccessToken(token, UserManager.ACCESS_TOKEN_ID_USER).getUser().getId());
		assertThrows(CcUser2InvalidTokenException.class,
				() -> ccum.authenticateUserWithAccessToken(token, UserManager.ACCESS_TOKEN_ID_SHARE));

		// After deleting, the token no longer logs on.
		assertTrue(ccum.deleteAccessToken(token, UserManager.ACCESS_TOKEN_ID_USER));
		assertThrows(CcUser2InvalidTokenException.class,
				() -> ccum.authenticateUserWithAccessToken(token, UserManager.ACCESS_TOKEN_ID_USER));

		// as a shared link's token (hard mode): a new one for the same user differs, so none can be worked out
		String share = ccum.createAccessToken("guest", UserManager.ACCESS_TOKEN_ID_SHARE, true);
		// Two tokens in hard mode for the same user and type differ, and the newer one logs on.
		String newShare = ccum.createAccessToken("guest", UserManager.ACCESS_TOKEN_ID_SHARE, true);
		assertNotEquals(share, newShare);
		assertEquals("guest", ccum.authenticateUserWithAccessToken(newShare, UserManager.ACCESS_TOKEN_ID_SHARE).getUser().getId());
	}

	@Test
	void clearingTheCacheKeepsTheStoredUsersAndGroups() throws Exception {
		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();
		// the persistence handler of the model, which only the migration start reaches
		Field modelField = CcUser2Manager.class.getDeclaredField("model");
		modelField.setAccessible(true);
		Object model = modelField.get(ccum);
		Field handlerField = model.getClass().getDeclaredField("persistenceHandler");
		handlerField.setAccessible(true);
		((ICcUser2PersistenceHandler) handlerField.get(model)).cleanCache();

		// After the cache is cleared, logon and group permissions must still come from the stored
		// data.
		assertEquals("admin", ccum.authenticateUser("admin", "admin").getUser().getId());
		assertTrue(ccum.getRolePermissions("admins").contains(Permission.PAP_ADMIN_USER.getId()));
	}

	@Test
	void usersAndGroupsAreLoadedByANewUserManager() throws Exception {
		um = startUserManager();
		um.getCcum().createRole("editors", "Editors", "Edit photos", true);
		um.getCcum().createUser("editors", "bob", "Bob", "", "bobpw", true);
		um.getCcum().assignUser("bob", "guests");
		String shareId = um.getCcum().getUniqueId("lnk", "", 6);
		// the data version is stored with the groups, so the start-up update does not grant it again
		um.getCcum().removePermission("family", Permission.PAP_FEATURE_KEYWORDTREE.getId());
		// Shutdown comes before the second start on the same folder.
		um.getCcum().shutdown();

		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();
		assertTrue(ccum.hasRole("editors"));
		assertEquals("Bob", ccum.getUser("bob").getName());
		assertTrue(ccum.isMemberOf("bob", "guests"));
		assertTrue(ccum.isMemberOf("admin", "admins"));
		assertEquals("bob", ccum.authenticateUser("bob", "bobpw").getUser().getId());
		assertTrue(um.hasPermission("bob", Permission.PAP_FEATURE_SEARCH));
		// getUniqueId does not repeat the id it produced before the restart.
		assertNotEquals(shareId, ccum.getUniqueId("lnk", "", 6));
		// The other family permissions are still there, so the removal did not wipe the group's
		// permissions.
		assertTrue(ccum.getRolePermissions("family").contains(Permission.PAP_ACCESS_METADATA.getId()));
		assertFalse(ccum.getRolePermissions("family").contains(Permission.PAP_FEATURE_KEYWORDTREE.getId()));
	}

	@Test
	void ipAddressesOfAUserAreStoredAndReadBack() throws Exception {
		um = startUserManager();
		CcUser2UserDAO guest = um.getCcum().getUser("guest");
		// One IPv4 and one IPv6 address are stored and must both be read back after the restart.
		guest.setIpAddresses(Arrays.asList("192.168.1.20", "fd00::20"));
		um.getCcum().updateUser(guest);
		um.getCcum().shutdown();

		um = startUserManager();
		CcUser2Manager ccum = um.getCcum();
		List<String> ips = ccum.getUser("guest").getIpAddresses();
		assertEquals(2, ips.size());
		assertTrue(ips.containsAll(Arrays.asList("192.168.1.20", "fd00::20")));
		assertEquals("guest", ccum.getUserByIp("192.168.1.20").getUser().getId());
		// Lookup needs an exact address: a neighbouring one is not mapped to the user and throws.
		assertThrows(CcUser2InvalidIdException.class, () -> ccum.getUserByIp("192.168.1.21"));
	}
}
