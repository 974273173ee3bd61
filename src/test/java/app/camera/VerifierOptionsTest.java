/*
 * Checks that each VerifierConfig setter records its choice in the CDSDK_Settings preferences and
 * also hands it to the decoder parameters. Each DPM mode owns one parameter between 359 and 362,
 * so choosing a mode clears the others. Parsing stores a validation number and passes its
 * expression on. A formatting template that trims to one character turns formatting off.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.codecorp.NativeLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerifierOptionsTest {
    private NativeLib nativeLib;
    private SharedPreferences stored;
    private VerifierConfig verifierConfig;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(VerifierConfig.class, "instance", null);
        verifierConfig = VerifierConfig.getInstance(context);
        nativeLib = NativeLib.m();
        nativeLib.n();
        stored = context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
    }

    @Test
    public void dpmTurnsOnOnlyTheChosenMode() {
        // Choosing a second mode after the first leaves only 361 on. setDpm therefore clears the
        // parameter the previous mode set rather than adding to it.
        verifierConfig.setDpm(VerifierConfig.DpmMode.dotPeenDarkOnLight);
        verifierConfig.setDpm(VerifierConfig.DpmMode.laserChemEtch);

        assertEquals("laserChemEtch", stored.getString("CDSDK_PERF_DPM", null));
        assertEquals(0, nativeLib.getParam(359, 0));
        assertEquals(0, nativeLib.getParam(360, 0));
        assertEquals(1, nativeLib.getParam(361, 0));
        assertEquals(0, nativeLib.getParam(362, 0));
    }

    @Test
    public void parsingSelectsValidationModeAndHandsOnTheExpression() {
        verifierConfig.setParsing(VerifierConfig.ParsingMode.gs1Parsing, "(01)");

        // gs1Parsing is stored and sent as validation value 5, both in the preference and in
        // parameter 811.
        assertEquals(5, stored.getInt("cdsdk_format_output_option_validation", -1));
        assertEquals("(01)", stored.getString("CDSDK_PERF_GS1Parsing_String", null));
        assertEquals(5, nativeLib.getParam(811, 0));
        // The 4 matches the length of the expression (01).
        assertEquals("(01)", new String(nativeLib.f(806, 4)));
    }

    @Test
    public void formattingTemplateOfOneTrimmedCharacterDisablesFormatting() {
        // A five-character template enables formatting through parameter 810.
        verifierConfig.setDataFormatting("%d %s");
        assertEquals(1, nativeLib.getParam(810, 0));

        // " x " trims to the single character x, which turns formatting off and stores an empty
        // template in place of the given text.
        verifierConfig.setDataFormatting(" x ");
        assertEquals(0, nativeLib.getParam(810, 0));
        assertEquals(0, stored.getInt("CDSDK_PERF_DataFormatting_Enable", -1));
        assertEquals("", stored.getString("CDSDK_PERF_DataFormatting_String", null));
    }
}
