package com.telsafen.nehakakkar;

/**
 * Passes the stream lookup result for one item to the activity.
 */
final class AudioResultListener
implements ResultCallback.PlaylistListener
{
  final Audio215670 activity;
  final AudioItem item;
  
  AudioResultListener(Audio215670 paramAudio215670, AudioItem paramAudioItem)
  {
    this.activity = paramAudio215670;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
  
  @Override
  public final void onResult(LoadResult paramStreamInfo)
  {
    this.activity.handleStreamInfo(this.item, paramStreamInfo);
  }
}
