package seltavio.eft.jclient.core;

/**
 * Marks the class whose public methods the page's JavaScript calls. Nothing calls through it.
 */
public interface JSApi 
{
}
