/*
 * Empty onQuit, onPost and onFace hooks; subclasses override only what they need.
 */
package com.velrito.wittyedu.widget

open class WittyJSAction{
   open fun onQuit(action: JSAction){}
   open fun onPost(action: JSAction){}
   open fun onFace(action: JSAction){}
}
