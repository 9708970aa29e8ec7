package mc.ardacraft.ardaregions.client.render;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.api.event.ClientDiscoveryPopupEvent;
import mc.ardacraft.ardaregions.client.ClientRegionManager;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Draws the discovery popup: the region name, twice the text size, and its description under it,
 * centred in the upper part of the screen and faded in and out with the notification's alpha.
 */
public class RegionHUD {
    private static final int MAX_DESCRIPTION_WIDTH = 300;
    private static final int LINE_HEIGHT = 10;

    private final class_310 client;
    private final ClientRegionManager regionManager;

    // The notification whose popup event has been fired, so each popup fires it once
    private ClientRegionManager.DiscoveryNotification announced;

    public RegionHUD(class_310 client, ClientRegionManager regionManager) {
        this.client = client;
        this.regionManager = regionManager;
    }

    public void render(class_332 context, float tickDelta) {
        ClientRegionManager.DiscoveryNotification notification = regionManager.getCurrentNotification();
        if (notification == null) {
            return;
        }
        String name = notification.regionName != null && !notification.regionName.isEmpty()
            ? notification.regionName : notification.regionId;
        if (notification != announced) {
            announced = notification;
            ClientDiscoveryPopupEvent.EVENT.invoker().onDiscoveryPopup(notification.regionId, name, notification.description);
        }

        // The text renderer draws colours with alpha below 4 fully opaque, so near-invisible frames
        // are skipped.
        int alpha = (int) (notification.getAlpha() * 255);
        if (alpha < 5) {
            return;
        }

        class_327 textRenderer = client.field_1772;
        int screenWidth = client.method_22683().method_4486();
        int centerX = screenWidth / 2;
        int top = client.method_22683().method_4502() / 6;
        List<String> lines = wrap(textRenderer, notification.description, Math.min(MAX_DESCRIPTION_WIDTH, screenWidth - 40));

        int boxWidth = textRenderer.method_1727(name) * 2;
        for (String line : lines) {
            boxWidth = Math.max(boxWidth, textRenderer.method_1727(line));
        }
        int descriptionTop = top + 2 * LINE_HEIGHT + 4;
        int bottom = lines.isEmpty() ? top + 2 * LINE_HEIGHT : descriptionTop + lines.size() * LINE_HEIGHT;
        context.method_25294(centerX - boxWidth / 2 - 8, top - 6, centerX + boxWidth / 2 + 8, bottom + 4,
                             (alpha / 2) << 24);

        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(centerX, top, 0);
        matrices.method_22905(2.0f, 2.0f, 1.0f);
        context.method_27534(textRenderer, class_2561.method_43470(name), 0, 0, (alpha << 24) | 0xFFD700);
        matrices.method_22909();

        for (int i = 0; i < lines.size(); i++) {
            context.method_27534(textRenderer, class_2561.method_43470(lines.get(i)), centerX,
                                 descriptionTop + i * LINE_HEIGHT, (alpha << 24) | 0xDDDDDD);
        }
    }

    /**
     * Splits text at spaces into lines no wider than maxWidth (a longer single word keeps its line).
     */
    private static List<String> wrap(class_327 textRenderer, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (line.length() > 0 && textRenderer.method_1727(line + " " + word) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }
}
