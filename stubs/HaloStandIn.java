// Stands in for the Halo server: starts the plug-in as Halo does, renders one page through it.

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.pf4j.RuntimeMode;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.SettingFetcher;
import run.halo.app.theme.dialect.TemplateFooterProcessor;

/**
 * Builds a PluginContext from plugin.yaml and a SettingFetcher over a JSON map of groups,
 * registers both in a Spring context that scans the plug-in package, then starts the BasePlugin
 * bean. It renders one page whose halo:footer element is replaced by the model all
 * TemplateFooterProcessor beans fill, prints it, and stops the plug-in.
 */
public final class HaloStandIn {

  /** Takes the ConfigMap's group values from the JSON file {@code args[0]}. */
  public static void main(String[] args) throws Exception {
    JsonNode descriptor = new YAMLMapper().readTree(HaloStandIn.class.getResource("/plugin.yaml"));
    PluginContext pluginContext = new PluginContext(descriptor.at("/metadata/name").asText(),
        descriptor.at("/spec/configMapName").asText(), descriptor.at("/spec/version").asText(),
        RuntimeMode.DEPLOYMENT);
    ObjectMapper mapper = new ObjectMapper();
    Map<String, JsonNode> values = mapper.readValue(new File(args[0]), new TypeReference<>() {});
    SettingFetcher settingFetcher = new SettingFetcher() {
      @Override
      public <T> Optional<T> fetch(String group, Class<T> clazz) {
        return Optional.ofNullable(values.get(group)).map(node -> mapper.convertValue(node, clazz));
      }

      @Override
      public JsonNode get(String group) {
        return values.get(group);
      }

      @Override
      public Map<String, JsonNode> getValues() {
        return values;
      }
    };
    try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
      spring.registerBean(PluginContext.class, () -> pluginContext);
      spring.registerBean(SettingFetcher.class, () -> settingFetcher);
      spring.scan("net.quavidex.statlitex");
      spring.refresh();
      BasePlugin plugin = spring.getBean(BasePlugin.class);
      plugin.start();
      SpringTemplateEngine engine = new SpringTemplateEngine();
      engine.addDialect(new AbstractProcessorDialect("Halo", "halo", 1000) {
        @Override
        public Set<IProcessor> getProcessors(String prefix) {
          return Set.of(new AbstractElementTagProcessor(
              TemplateMode.HTML, prefix, "footer", true, null, false, 1000) {
            @Override
            protected void doProcess(ITemplateContext context, IProcessableElementTag tag,
                IElementTagStructureHandler structureHandler) {
              IModel model = context.getModelFactory().createModel();
              spring.getBeanProvider(TemplateFooterProcessor.class).forEach(
                  processor -> processor.process(context, tag, structureHandler, model).block());
              structureHandler.replaceWith(model, false);
            }
          });
        }
      });
      System.out.println(
          engine.process("<html><body><halo:footer /></body></html>", new Context()));
      plugin.stop();
    }
  }
}
