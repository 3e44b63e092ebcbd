/*
 * Drives TrackerFooterProcessor with a mocked SettingFetcher and checks what it adds to the footer
 * model, then tests TrackerScript's id normalization and tag building directly. The tests expect
 * one text node for a valid id, and nothing for a bad id, an empty basic group or a fetch that
 * throws.
 */
package net.quavidex.statlitex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IText;
import run.halo.app.plugin.SettingFetcher;

class TrackerTest {

  private final SettingFetcher settingFetcher = mock(SettingFetcher.class);

  /**
   * Deep stubs return the same mock for a repeated call with equal arguments, so createText in a
   * test yields the same IText the processor added.
   */
  private final ITemplateContext context = mock(ITemplateContext.class, RETURNS_DEEP_STUBS);

  private final IModel model = mock(IModel.class);

  private static BasicSettings settings(String websiteId, Boolean spa, Boolean respectDnt) {
    BasicSettings settings = new BasicSettings();
    settings.websiteId = websiteId;
    settings.spa = spa;
    settings.respectDnt = respectDnt;
    return settings;
  }

  private void render() {
    // The tag and structure handler are passed as null. block() waits for the result so that
    // verifications see its effects.
    new TrackerFooterProcessor(settingFetcher).process(context, null, null, model).block();
  }

  @Test
  void footerGetsTheScriptForTheNormalizedId() {
    // Padding and upper case are expected to be trimmed and lower-cased, giving "abcdi234".
    BasicSettings settings = settings(" AbCdI234 ", false, true);
    when(settingFetcher.fetch("basic", BasicSettings.class)).thenReturn(Optional.of(settings));
    render();
    IText script = context.getModelFactory().createText(TrackerScript.build("abcdi234", settings));
    verify(model).add(script);
  }

  @Test
  void footerGetsNothingForAnInvalidIdAnAbsentGroupOrAFailedFetch() {
    // Successive renders see a hyphenated id, an absent group and then an exception, which must
    // not escape render.
    when(settingFetcher.fetch("basic", BasicSettings.class))
        .thenReturn(Optional.of(settings("ab-cd1234", true, false)))
        .thenReturn(Optional.empty())
        .thenThrow(new IllegalStateException());
    render();
    render();
    render();
    verifyNoInteractions(model);
  }

  @Test
  void normalizeIdRejectsBadIdsAndNulls() {
    // "abcd123" is one character short of the valid "abcd1234", and 33 characters is too long. The
    // id is the failure message.
    for (String id : new String[] {"abcd123", "a".repeat(33), "ab-cd1234", null}) {
      assertEquals("", TrackerScript.normalizeId(settings(id, true, false)), id);
    }
    assertEquals("", TrackerScript.normalizeId(null));
  }

  /**
   * Here "unset" gives null. Unset spa still adds data-spa, but unset respectDnt adds nothing.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', nullValues = "unset", textBlock = """
      true  | true  | data-spa="true" data-do-not-track="true"
      unset | false | data-spa="true"
      false | unset | ''
      """)
  void buildFollowsTheSpaAndDoNotTrackMatrixWithTheMarkerLast(
      Boolean spa, Boolean respectDnt, String attributes) {
    assertEquals("<script defer src=\"https://www.statlitex.com/tracker.js\""
        + " data-website-id=\"abcd1234\"" + (attributes.isEmpty() ? "" : " " + attributes)
        + " data-statlitex-plugin=\"1\"></script>",
        TrackerScript.build("abcd1234", settings("abcd1234", spa, respectDnt)));
  }
}
