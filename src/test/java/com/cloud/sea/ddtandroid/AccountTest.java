package com.cloud.sea.ddtandroid;

import static com.cloud.sea.ddtandroid.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccountTest {

	static final String QQ = "12345678";
	@Rule
	public final Device d = new Device();
	MainActivity shelf;

	@Before
	public void setUp() throws Exception {
		d.network(true);
		shelf = d.launch();
	}

	/** Opens the user menu from btn_u. */
	private View menu() {
		shelf.findViewById(R.id.btn_u).performClick();
		Device.idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static String name(View menu) {
		return ((TextView) menu.findViewById(R.id.uname)).getText().toString();
	}

	private Activity pick(int item) {
		menu().findViewById(item).performClick();
		return d.next(shelf);
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private static void toast(String text) {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void signIn() {
		d.server.register(QQ, "secret1");
		Activity login = pick(R.id.ly_item1);
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.userNameText, QQ);
		type(login, R.id.passwdText, "secret1");
		login.findViewById(R.id.bnLogin).performClick();
		waitFor("login", login::isFinishing);
	}

	@Test
	public void menuItemsOpenTheirScreensAndShowWhoIsLoggedIn() {
		assertEquals("登录", name(menu()));
		assertTrue(pick(R.id.ly_item2) instanceof UserBooksActivity);
		assertTrue(pick(R.id.ly_item3) instanceof ChargeActivity);
		assertTrue(pick(R.id.ly_item4) instanceof AboutActivity);
		signIn();
		assertEquals("读者" + QQ, name(menu()));
		assertTrue(pick(R.id.ly_item1) instanceof UserHomeActivity);
	}

	@Test
	public void loginChecksThenRefusesWrongPasswordThenSignsIn() {
		d.server.register(QQ, "secret1");
		Activity login = pick(R.id.ly_item1);
		type(login, R.id.userNameText, "1234");
		login.findViewById(R.id.bnLogin).performClick();
		assertEquals("请输入QQ号码!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.userNameText, QQ);
		type(login, R.id.passwdText, "123");
		login.findViewById(R.id.bnLogin).performClick();
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.passwdText, "wrong-one");
		login.findViewById(R.id.bnLogin).performClick();
		toast("账号或密码错误");
		assertFalse(login.isFinishing());
		assertEquals(0, SeawindApplication.cm.count());
		type(login, R.id.passwdText, "secret1");
		login.findViewById(R.id.bnLogin).performClick();
		waitFor("login", login::isFinishing);
		assertEquals(1, SeawindApplication.cm.count());
		assertEquals("读者" + QQ, name(menu()));
	}

	@Test
	public void registerChecksThenCreatesOrRefusesTakenName() {
		Activity login = pick(R.id.ly_item1);
		login.findViewById(R.id.txt_reg).performClick();
		Activity reg = d.next(login);
		assertTrue(reg instanceof RegisterActivity);
		View go = reg.findViewById(R.id.bnLogin);
		type(reg, R.id.userNameText, "123");
		go.performClick();
		assertEquals("请输入QQ号码!", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.userNameText, QQ);
		go.performClick();
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.passwdText, "secret1");
		type(reg, R.id.passwdText2, "secret2");
		go.performClick();
		assertEquals("两次输入密码不一致!", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.passwdText2, "secret1");
		go.performClick();
		toast("注册成功，请登录!");
		assertTrue(reg.isFinishing());

		login.findViewById(R.id.txt_reg).performClick();
		Activity again = d.next(login);
		type(again, R.id.userNameText, QQ);
		type(again, R.id.passwdText, "secret1");
		type(again, R.id.passwdText2, "secret1");
		again.findViewById(R.id.bnLogin).performClick();
		toast("账号或密码格式错误,请重试...");
		assertTrue(again.findViewById(R.id.bnLogin).isEnabled());
		assertFalse(again.isFinishing());

		login.findViewById(R.id.txt_reg).performClick();
		Activity five = d.next(login);
		type(five, R.id.userNameText, "87654321");
		type(five, R.id.passwdText, "abcde");
		type(five, R.id.passwdText2, "abcde");
		five.findViewById(R.id.bnLogin).performClick();
		toast("注册成功，请登录!");

		d.server.stop();
		again.findViewById(R.id.bnLogin).performClick();
		toast("网络错误,请重试...");
	}

	@Test
	public void userHomeShowsCoinsAndAccountThenLogsOut() {
		signIn();
		d.server.giveCoins(QQ, 3);
		Activity home = pick(R.id.ly_item1);
		TextView coins = (TextView) home.findViewById(R.id.coins);
		waitFor("the user's info", () -> coins.getText().toString().equals("我的金币 3 个"));
		assertEquals("账号 : " + QQ, ((TextView) home.findViewById(R.id.txtUname)).getText().toString());

		home.findViewById(R.id.repwd).performClick();
		Activity pwd = d.next(home);
		EditText account = (EditText) pwd.findViewById(R.id.userNameText);
		waitFor("the account", () -> account.getText().toString().equals(QQ));
		assertFalse(account.isFocusable());

		home.findViewById(R.id.btn_logout).performClick();
		waitFor("logout", home::isFinishing);
		assertEquals("您已经退出登录", ShadowToast.getTextOfLatestToast());
		assertFalse(SeawindApplication.u.isLogin);
		assertEquals("登录", name(menu()));
	}

	@Test
	public void userInfoWithEmptyBodyLeavesHomeAndPasswordScreensBlank() throws Exception {
		signIn();
		AtomicInteger asked = new AtomicInteger();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			asked.incrementAndGet();
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
		try {
			Activity home = pick(R.id.ly_item1);
			home.findViewById(R.id.repwd).performClick();
			Activity pwd = d.next(home);
			waitFor("both requests", () -> asked.get() == 2);
			Thread.sleep(300);
			Device.idle();
			assertEquals("", ((TextView) home.findViewById(R.id.coins)).getText().toString());
			assertEquals("", ((EditText) pwd.findViewById(R.id.userNameText)).getText().toString());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void chargeAndAboutOpenWithTopBarAndClose() {
		for (int item : new int[] {R.id.ly_item3, R.id.ly_item4}) {
			Activity a = pick(item);
			assertEquals(View.VISIBLE, a.findViewById(R.id.topbar).getVisibility());
			a.findViewById(R.id.btn_close).performClick();
			assertTrue(a.isFinishing());
		}
	}
}
