/**
 * Holds one profile's fields, built either fresh or from a byte buffer. The fresh constructor
 * draws a random id from 0 to 99999 as decimal text, sets score to zero, both strings to "-", both
 * flags to false and rank, slot and priority to -1. The buffer constructor reads the fields
 * through ByteReader in a fixed order: two strings, two ints, two strings, two booleans, then
 * three shorts widened to int.
 */
public final class Profile {
      public String name;
      public String id;
      public int level;
      public int score;
      public String subtitle;

      public String category;
      public boolean enabled;
      public boolean visible;
      public int rank;
      public int slot;
      public int priority;
      
      public Profile( String name, int level) {
    	  this.name = name;
    	  this.id = new Integer(MathUtil.randomBelow(100000)).toString();
    	  this.level = level;
    	  this.score = 0;
    	  this.category = "-";
    	  this.subtitle = "-";
    	  this.enabled = false;
    	  this.visible= false;
    	  this.rank = -1;
    	  this.slot = -1;
    	  this.priority = -1;
      }
      public Profile(byte[] buffer)
      {
    	  ByteReader in = new ByteReader( buffer );
    	  name = in.readString();
    	  id = in.readString();
    	  level = in.readInt();
    	  score = in.readInt();
    	  category = in.readString();
    	  subtitle = in.readString();
    	  enabled = in.readBoolean();
    	  visible = in.readBoolean();
    	  rank = in.readShort();
    	  slot = in.readShort();
    	  priority = in.readShort();
      }
}
