// Stand-in for the host IDE's UI framework.
package noria

import noria.model.ActionContext

class NoriaContext

class ClosureContext(val actionContext: ActionContext)
