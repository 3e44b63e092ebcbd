/*
 * Adds the tracker script to each rendered page footer. process reads the basic settings group
 * through the injected SettingFetcher, normalizes the site id with TrackerScript.normalizeId,
 * builds the tag with TrackerScript.build and appends it to the footer model. Every path returns
 * an empty Mono.
 */
package net.quavidex.statlitex;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.SettingFetcher;
import run.halo.app.theme.dialect.TemplateFooterProcessor;

/**
 * Injects the statlitex.com tracker {@code <script>} into rendered pages via
 * Halo's template footer extension point.
 *
 * <p>Nothing is added when the settings cannot be read or no valid site id is
 * configured.</p>
 */
@Extension
@Component
public class TrackerFooterProcessor implements TemplateFooterProcessor {

  private static final Logger log = LoggerFactory.getLogger(TrackerFooterProcessor.class);

  private final SettingFetcher settingFetcher;

  public TrackerFooterProcessor(SettingFetcher settingFetcher) {
    this.settingFetcher = settingFetcher;
  }

  @Override
  public Mono<Void> process(
      ITemplateContext context,
      IProcessableElementTag tag,
      IElementTagStructureHandler structureHandler,
      IModel model) {
    BasicSettings settings;
    try {
      // When the group is absent this becomes null, and normalizeId then returns the empty string,
      // so build is never reached with null settings.
      settings = settingFetcher.fetch("basic", BasicSettings.class).orElse(null);
    } catch (Exception e) {
      log.warn("[statlitex] read settings failed: {}", e.getMessage());
      return Mono.empty();
    }

    String normalizedId = TrackerScript.normalizeId(settings);
    // For example, " AbC12345 " becomes abc12345 and passes, while a 7-character id or one with a
    // hyphen yields the empty string.
    if (normalizedId.isEmpty()) {
      return Mono.empty();
    }

    String script = TrackerScript.build(normalizedId, settings);
    // The snippet goes into the model as a text node appended after the existing footer content.
    model.add(context.getModelFactory().createText(script));
    return Mono.empty();
  }
}
