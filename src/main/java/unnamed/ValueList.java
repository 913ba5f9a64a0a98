package unnamed;

//Type of HtmlPage.pageState (declared, never filled)
public class ValueList {
}
