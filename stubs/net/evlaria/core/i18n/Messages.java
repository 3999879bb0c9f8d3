// Stand-in for the EvlaRia core plug-in: message texts by language, in MiniMessage.
package net.evlaria.core.i18n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Messages {
    public static final List<String> BUNDLED_LANGUAGES = List.of("en");

    private final Map<String, Map<String, String>> texts = new ConcurrentHashMap<>();

    /** Nested YAML as dotted keys. */
    public static Map<String, String> flatten(ConfigurationSection section) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key)) out.put(key, section.getString(key));
        }
        return out;
    }

    public void addTranslations(String lang, Map<String, String> translations) {
        texts.computeIfAbsent(lang, k -> new ConcurrentHashMap<>()).putAll(translations);
    }

    /** The sender's language, else English, else the key itself. */
    public Component get(CommandSender to, String key, TagResolver... placeholders) {
        String lang = to instanceof Player p ? p.locale().getLanguage() : "en";
        String text = texts.getOrDefault(lang, Map.of()).get(key);
        if (text == null) text = texts.getOrDefault("en", Map.of()).get(key);
        return text == null ? Component.text(key) : MiniMessage.miniMessage().deserialize(text, placeholders);
    }

    public void send(CommandSender to, String key, TagResolver... placeholders) {
        to.sendMessage(get(to, key, placeholders));
    }
}
