/*
 * Ties the plugin into Halo's plugin lifecycle through BasePlugin, handing the PluginContext it
 * receives in its constructor to the superclass.
 */
package net.quavidex.statlitex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

@Component
public class StatLiteXPlugin extends BasePlugin {

  private static final Logger log = LoggerFactory.getLogger(StatLiteXPlugin.class);

  public StatLiteXPlugin(PluginContext context) {
    super(context);
  }

  /**
   * Only logs the context name, and writes the text null when getContext returns null so the log
   * call cannot throw.
   */
  @Override
  public void start() {
    // Tracking is injected via TemplateFooterProcessor at render-time.
    log.info("[statlitex] plugin started, context={}",
        getContext() == null ? "null" : getContext().getName());
  }

  @Override
  public void stop() {
    // No resources to release.
  }
}
