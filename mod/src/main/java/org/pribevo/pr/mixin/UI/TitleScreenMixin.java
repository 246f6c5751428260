/*
 * Rebuilds the title screen's button layout and repoints one of its buttons. The init injection
 * cancels the whole original init. It then calls createNormalMenuOptions and adds two half-width
 * Options and Quit buttons, so no other widget from the original init is added. The redirect swaps
 * the onPress of the third Button.builder call inside createNormalMenuOptions for one that opens a
 * web page chosen by the selected language.
 */
package org.pribevo.pr.mixin.UI;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TitleScreen.class, remap = false)
public abstract class TitleScreenMixin extends Screen {



    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Shadow
    private void createNormalMenuOptions(int x, int y){};
    @Inject(method = "init", at = @At("HEAD"), cancellable = true)
    public void init(CallbackInfo ci) {
        ci.cancel();
        // Example: on a 240-pixel-high screen, l is 240 / 4 + 32 = 92, and the Options/Quit row
        // sits at 92 + 32 + 60 = 184.
        int l = this.height / 4 + 32;
        this.createNormalMenuOptions(l, 30);
        // The two 98-wide buttons span width/2 - 100 to width/2 - 2 and width/2 + 2 to width/2 +
        // 100, which leaves a 4-pixel gap at the centre.
        this.addRenderableWidget(
                Button.builder(
                        Component.translatable("menu.options"), button -> this.minecraft.setScreen(new OptionsScreen(this, this.minecraft.options))
                ).bounds(this.width / 2 - 100, l + 32 + 60, 98, 20).build()
        );
        this.addRenderableWidget(
                Button.builder(Component.translatable("menu.quit"), button -> this.minecraft.stop()).bounds(this.width / 2 + 2, l + 32 + 60, 98, 20).build()
        );
    }



    /**
     * Replaces the third menu button's action with opening a language-dependent link.
     */
    @Redirect(
            method = "createNormalMenuOptions",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/Button;builder(Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/components/Button$OnPress;)Lnet/minecraft/client/gui/components/Button$Builder;",
                    ordinal = 2
            )
    )
    private Button.Builder redirectCreateNormalMenuOptions(Component text, Button.OnPress onPress) {
        // The original onPress argument is dropped and only the button text is kept. The language
        // is read when the button is pressed, not when it is built.
        return Button.builder(text, button -> {
            String url;
            // Only the exact code zh_cn gets the first page; every other language gets the second.
            if (Minecraft.getInstance().getLanguageManager().getSelected().equals("zh_cn")) {
                url = "https://forum.example/resources/modpack";
            } else {
                url = "https://hosting.example/partner?project=modpack";
            }
            Util.getPlatform().openUri(url);
        });
    }
}
