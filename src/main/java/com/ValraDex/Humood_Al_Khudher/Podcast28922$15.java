/*
 * Listener for a ListenerStatsLoader request about one AudioItem: messages with code -3 or -1 are
 * stored as the outer Podcast28922's pendingHtml, and loaded stats go with the item to
 * Podcast28922.access$2700.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28922$15 implements ListenerStatsLoader.LoadListener
{
    final Podcast28922 this$0;
    final AudioItem item;

    @Override
    public final void onMessage(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.pendingHtml = s;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerstats)
    {
        Podcast28922.access$2700(this$0, item, listenerstats);
    }

    Podcast28922$15(Podcast28922 podcast28922_, AudioItem audioitem)
    {
        this$0 = podcast28922_;
        item = audioitem;
    }
}
