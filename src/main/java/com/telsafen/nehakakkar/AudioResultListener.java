/*
 * Passes a playlist request's result to the activity together with the item it was requested for.
 * Error codes -1 and -3 store the failing url in lastBadHtml, and all other codes are ignored.
 */
package com.telsafen.nehakakkar;

final class AudioResultListener
implements ResultCallback.PlaylistListener
{
  final Audio215670 activity;
  final AudioItem item;
  
  AudioResultListener(Audio215670 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.activity.handleStreamInfo(this.item, result);
  }
}
