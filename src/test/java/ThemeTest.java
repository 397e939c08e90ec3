import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThemeTest {
    @Test
    public void eachThemeIsSavedAndRecoloursTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the options", 2000, p -> Phone.items(p) == 4);
        int[] themes = {2, 0, 3, 1};
        for (int item = 0; item < themes.length; item++) {
            Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP);
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertEquals(themes[item], Phone.record("opt")[1]);
            int theme = themes[item];
            Phone.waitFor("the options in theme " + theme, 2000,
                    p -> Phone.items(p) == 4 && Phone.near(Phone.menuColor(p), Phone.PRIMARY[theme]));
        }
    }
}
