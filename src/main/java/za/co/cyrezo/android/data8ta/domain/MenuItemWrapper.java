/*
 * Holds one menu entry's title, location, rank and protected flag, plus a list position set after
 * construction. compareTo orders entries by ascending rank, and toString returns the title, so
 * anything that prints an entry shows its title.
 */
package za.co.cyrezo.android.data8ta.domain;

public class MenuItemWrapper implements Comparable<MenuItemWrapper> {

		private String title;
		private int rank = 0;
		private String location = "";
		/**
		 * Not set by the constructor, so it stays 0 until setPosition is called.
		 */
		private int position;
		private boolean isProtected = false;
		
		public MenuItemWrapper(String title, String location, int rank, boolean isProtected) {
			this.title = title;
			this.location = location;
			this.rank = rank;
			this.isProtected = isProtected;
		}

        public int compareTo(MenuItemWrapper another) {
            // Lower rank sorts first; equal ranks compare equal, so a stable sort keeps their order.
            return rank < another.rank ? -1 : (rank == another.rank ? 0 : 1);
        }

        public String toString() {
            return title;
        }

		public String getTitle() {
			return title;
		}
		
		public boolean isProtected() {
			return isProtected;
		}
		
		public String getLocation() {
			return location;
		}

		public int getRank() {
			return rank;
		}
		
		public void setRank(int rank) {
			this.rank = rank;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

	}// end MenuItemWrapper
