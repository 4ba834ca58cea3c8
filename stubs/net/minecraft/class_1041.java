// Stand-in for Minecraft's window: with no display here, a new title is printed.
package net.minecraft;

public class class_1041 {
	private String title = "";

	public void method_24286(String title) {
		if (!title.equals(this.title)) System.out.println("Window title: " + title);
		this.title = title;
	}
}
