// Stand-in for the floodgate plugin: forms sent to Bedrock players are printed, "form <player> <button>|close" answers them.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.component.ButtonComponent;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.InstanceHolder;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

import standin.StandInServer;

public class FloodgateStandIn extends JavaPlugin implements FloodgateApi {

    private final Map<UUID, Form> openForms = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        InstanceHolder.set(this);
        StandInServer.get().addLineHandler("form", this::answer);
    }

    @Override
    public void onDisable() {
        InstanceHolder.set(null);
    }

    @Override
    public boolean isFloodgatePlayer(final UUID uuid) {
        return StandInServer.get().isBedrock(uuid);
    }

    @Override
    public FloodgatePlayer getPlayer(final UUID uuid) {
        // The returned FloodgatePlayer offers only sendForm; Floodgate's also gives the username,
        // device and more.
        return isFloodgatePlayer(uuid) && Bukkit.getPlayer(uuid) != null ? form -> sendForm(uuid, form) : null;
    }

    @Override
    public boolean sendForm(final UUID uuid, final Form form) {
        final Player player = Bukkit.getPlayer(uuid);
        if (player == null || !isFloodgatePlayer(uuid)) return false;
        openForms.put(uuid, form);
        final String prefix = "[" + player.getName() + "]   ";
        // Printed to the console instead of shown on the player's client as Floodgate does.
        StandInServer.get().print("[" + player.getName() + "] form \"" + form.title() + "\"");
        if (form instanceof ModalForm modalForm) {
            StandInServer.get().print(prefix + modalForm.content());
            StandInServer.get().print(prefix + "0: " + modalForm.button1());
            StandInServer.get().print(prefix + "1: " + modalForm.button2());
        } else if (form instanceof SimpleForm simpleForm) {
            for (int i = 0; i < simpleForm.buttons().size(); i++) {
                final ButtonComponent button = simpleForm.buttons().get(i);
                StandInServer.get().print(prefix + i + ": " + button.text()
                        + (button.image() == null ? "" : " (image " + button.image().type().name().toLowerCase() + " " + button.image().data() + ")"));
            }
        }
        return true;
    }

    /** words: form, player name, button index or "close". */
    private void answer(final String[] words) {
        final Player player = words.length == 3 ? Bukkit.getPlayerExact(words[1]) : null;
        final Form form = player == null ? null : openForms.get(player.getUniqueId());
        if (form == null) {
            StandInServer.get().print("No open form to answer: " + String.join(" ", words));
            return;
        }
        final boolean close = words[2].equalsIgnoreCase("close");
        final int buttons = form instanceof ModalForm ? 2 : ((SimpleForm) form).buttons().size();
        if (!close && !(words[2].matches("\\d{1,9}") && Integer.parseInt(words[2]) < buttons)) {
            StandInServer.get().print("Usage: form <player> <button 0-" + (buttons - 1) + ">|close");
            return;
        }
        // Removed first: the handler may send the next form.
        openForms.remove(player.getUniqueId(), form);
        // A closed form calls no handler here, whereas Cumulus runs the form's closed-result
        // handler.
        if (close) return;
        if (form instanceof ModalForm modalForm) modalForm.answer(Integer.parseInt(words[2]));
        else ((SimpleForm) form).answer(Integer.parseInt(words[2]));
    }
}
