/*
 * Fills one list row per forum message, reading each element as a Map whose "this" entry holds a
 * ForumMessage. The constructor empties the activity's three button-to-position maps. Each bind
 * then re-registers the row's detail, delete and reply buttons in those maps, so the activity can
 * tell which position a clicked button belongs to. Button visibility is decided on every bind from
 * the activity's detailOpen and currentSection fields and from AppSession flags.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.ForumMessage;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.ViewStyler;

import java.util.List;
import java.util.Map;

public final class ForumMessageAdapter extends ArrayAdapter 
{
	private final Context context;
	
	private final List messages;
	
	private LayoutInflater inflater;
	
	final CommunityActivity activity;
	
	public ForumMessageAdapter(CommunityActivity activity, Context context, List messages) 
	{
		super(context, R.layout.forum_messages_rowlayout, messages);
		
		this.activity = activity;
		this.context = context;
		this.messages = messages;
		
		this.inflater = LayoutInflater.from(context);
		
		// Starting from empty maps stops buttons registered by an earlier adapter from pointing at
		// positions of a list they no longer show.
		activity.replyTargets.clear();
		activity.deleteTargets.clear();
		activity.detailTargets.clear();
	}
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View view;
    
    // A recycled row keeps its old text and visibility, so every field below is set again on each
    // bind, not only on inflate.
    if (convertView == null) {
      
    	view = inflater.inflate(
    			R.layout.forum_messages_rowlayout, parent, false);
    	
    } else {
      
      view = convertView;
    }
    
    // fetch UI elements
    TextView textViewTitle = (TextView) view.findViewById(R.id.title);
    TextView textViewMessage = (TextView) view.findViewById(R.id.message);
    TextView textViewCreatedAt = (TextView) view.findViewById(R.id.createdAt);
    TextView textViewNumReplies = (TextView) view.findViewById(R.id.numReplies);
    
    Button buttonDetail = (Button) view.findViewById(R.id.buttonDetail);
    if (activity.detailOpen == true)
    	buttonDetail.setVisibility(View.GONE);
    else
    	buttonDetail.setVisibility(View.VISIBLE);
    
    Button buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
    if (AppSession.getInstance().isProUnlocked == false)
    	buttonDelete.setVisibility(View.GONE);
    else
    	buttonDelete.setVisibility(View.VISIBLE);
    
    Button buttonReply = (Button) view.findViewById(R.id.buttonReply);
    // Reply is hidden when no user token is set, unless the section is 2; otherwise it is hidden
    // in sections above 2 unless debug logging is on. Example: token present, section 3 and debug
    // off gives GONE; no token and section 2 gives VISIBLE.
    if (AppSession.getInstance().userToken == null && activity.currentSection != 2)
    	buttonReply.setVisibility(View.GONE);
    else {
    	if (AppSession.getInstance().isDebugLog == false
    			&& activity.currentSection > 2)
    		buttonReply.setVisibility(View.GONE);
    	else
    		buttonReply.setVisibility(View.VISIBLE);
    }
    
    // wire up buttons so that the controller can distinguish them
    activity.deleteTargets.put(buttonDelete, position);
    activity.detailTargets.put(buttonDetail, position);
    activity.replyTargets.put(buttonReply, position);
    
    Object selected = messages.get(position);
    // Elements that are not a Map leave the text fields as the recycled row had them.
    if (selected instanceof Map) {
    	
    	Map messageAndAuthor = (Map) selected;
    	ForumMessage message = (ForumMessage) messageAndAuthor.get("this");
    	String author = message.author;
    	
    	// fall back when no author is set
    	if (author == null || author.trim().length() == 0)
    		author = "<anonymous>";
    	
    	// fill UI elements
      textViewTitle.setText(message.title);
      textViewMessage.setText(message.body);
      
      // show a display name for these accounts and make their links clickable
      if ("alfa".equals(author) || "delta".equals(author)) {
    	  author = "Morgan";
    	  
    	  // Linkify.ALL covers web addresses, email addresses, phone numbers and map addresses,
    	  // and it works on the text the views already hold, so it runs after setText.
    	  int mask = Linkify.ALL;
    	  Linkify.addLinks(textViewTitle, mask);
    	  Linkify.addLinks(textViewMessage, mask);
      }

      textViewCreatedAt.setText(message.createdAt + ", by " + author);
      
      // show number of replies
      if (activity.detailOpen == false) {
      	
      	textViewNumReplies.setText(message.replyCount + " Replies");
        textViewNumReplies.setVisibility(View.VISIBLE);
        
      } else {
      	
      	// INVISIBLE rather than GONE keeps the space for the reply count in the row layout while
      	// detail mode is open.
      	textViewNumReplies.setVisibility(View.INVISIBLE);
      }
    }
    
    ViewStyler.applyTypeface(view, CommunityActivity.customTypeface);
    
    return view;
  }
}
