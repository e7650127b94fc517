/*
 * Logs one line for each completed opening. On enable it looks up the CaseAPI service and
 * registers itself as a listener. onCaseOpenComplete then writes the player's name, the case ID
 * and the reward type. The other three events are received and ignored.
 */
package net.pelvenex.caseapi.example;

import net.pelvenex.caseapi.CaseAPI;
import net.pelvenex.caseapi.events.CaseOpenCompleteEvent;
import net.pelvenex.caseapi.events.CaseOpenEvent;
import net.pelvenex.caseapi.events.CaseOpeningEventListener;
import net.pelvenex.caseapi.events.CaseRewardAnnounceEvent;
import net.pelvenex.caseapi.events.FailedCaseOpenEvent;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The README's example of another plugin using the CaseAPI.
 */
public class ExampleApiUser extends JavaPlugin implements CaseOpeningEventListener {

    @Override
    public void onEnable() {
        RegisteredServiceProvider<CaseAPI> registration = Bukkit.getServicesManager().getRegistration(CaseAPI.class);
        // Without a CaseAPI provider the registration is null; the plugin then only warns and
        // receives no events.
        if (registration == null) {
            getLogger().warning("CaseOpening is not enabled");
            return;
        }
        registration.getProvider().registerListener(this);
    }

    @Override
    public void onCaseOpenComplete(CaseOpenCompleteEvent event) {
        getLogger().info(Bukkit.getOfflinePlayer(event.getPlayerUuid()).getName() + " opened "
                + event.getCase().getCaseId() + " and won a " + event.getCaseReward().getType() + " reward");
    }

    @Override
    public void onCaseOpen(CaseOpenEvent event) {
    }

    @Override
    public void onFailedCaseOpen(FailedCaseOpenEvent event) {
    }

    @Override
    public void onCaseRewardAnnounce(CaseRewardAnnounceEvent event) {
    }
}
