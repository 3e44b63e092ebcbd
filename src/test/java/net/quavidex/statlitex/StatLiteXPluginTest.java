/*
 * Checks that the plug-in's Spring wiring and its settings form match the code. A context that
 * scans the package, given mocked PluginContext and SettingFetcher beans, must yield a BasePlugin
 * that starts and stops, and a TrackerFooterProcessor as the footer processor. The settings YAML
 * must be the one plugin.yaml names, and its first form must hold exactly the defaults of a new
 * BasicSettings.
 */
package net.quavidex.statlitex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.SettingFetcher;
import run.halo.app.theme.dialect.TemplateFooterProcessor;

class StatLiteXPluginTest {

  @Test
  void springYieldsThePluginAndTheFooterProcessor() {
    try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
      // Both beans are registered before scan and refresh so that scanned components taking them
      // can be built.
      spring.registerBean(PluginContext.class, () -> mock(PluginContext.class));
      spring.registerBean(SettingFetcher.class, () -> mock(SettingFetcher.class));
      spring.scan("net.quavidex.statlitex");
      spring.refresh();
      // Lookup by type fails unless exactly one matching bean exists.
      BasePlugin plugin = spring.getBean(BasePlugin.class);
      assertInstanceOf(TrackerFooterProcessor.class, spring.getBean(TemplateFooterProcessor.class));
      plugin.start();
      plugin.stop();
    }
  }

  @Test
  void settingsFormHoldsTheFieldsAndDefaultsOfBasicSettings() throws Exception {
    YAMLMapper yaml = new YAMLMapper();
    JsonNode descriptor = yaml.readTree(getClass().getResource("/plugin.yaml"));
    JsonNode setting = yaml.readTree(getClass().getResource("/extensions/settings.yaml"));
    assertEquals(descriptor.at("/spec/settingName"), setting.at("/metadata/name"));
    JsonNode form = setting.at("/spec/forms/0");
    assertEquals("basic", form.path("group").asText());
    ObjectNode defaults = yaml.createObjectNode();
    // Maps each schema entry's name to its value node. ObjectNode equality ignores key order, so
    // only the names and values must match the serialized defaults.
    form.path("formSchema")
        .forEach(field -> defaults.set(field.path("name").asText(), field.get("value")));
    assertEquals(yaml.valueToTree(new BasicSettings()), defaults);
  }
}
